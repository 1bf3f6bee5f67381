CREATE TABLE t_eb_viewmember (fid BIGINT, fmodelid BIGINT, fviewid BIGINT, fmembersource VARCHAR(10));
CREATE TABLE t_eb_dimensionview (fid BIGINT, fparentid BIGINT);
CREATE TABLE t_eb_transaction (fid BIGINT PRIMARY KEY, fcount BIGINT);
CREATE TABLE t_eb_operationlog (fid BIGINT PRIMARY KEY, fcreaterid BIGINT, fcreatedate TIMESTAMP, ftrace VARCHAR, foperation VARCHAR, fdescription VARCHAR, fentitynumber VARCHAR);
CREATE TABLE t_eb_centralschemeorg (fid BIGINT, forgid BIGINT, fcollectorgid BIGINT, forgscope INT, fseq INT, fentryid BIGINT PRIMARY KEY);
CREATE TABLE t_eb_centralschemeaccount (fid BIGINT, faccountid BIGINT, faccountscope INT, fseq INT, fentryid BIGINT PRIMARY KEY);
CREATE TABLE t_eb_centralschemechecker (fentryid BIGINT, fbasedataid BIGINT, fpkid BIGINT PRIMARY KEY);
