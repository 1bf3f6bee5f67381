CREATE TABLE t_eb_viewmember (fid BIGINT, fmodelid BIGINT, fviewid BIGINT, fmembersource VARCHAR(10));
CREATE TABLE t_eb_dimensionview (fid BIGINT, fparentid BIGINT);
CREATE TABLE t_eb_transaction (fid BIGINT PRIMARY KEY, fcount BIGINT);
CREATE TABLE t_eb_operationlog (fcreatedate TIMESTAMP);
