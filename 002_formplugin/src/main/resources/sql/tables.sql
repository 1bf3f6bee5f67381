CREATE TABLE t_eb_centralschemeorg (fid BIGINT, forgid BIGINT, fcollectorgid BIGINT, forgscope INT, fseq INT, fentryid BIGINT PRIMARY KEY);
CREATE TABLE t_eb_centralschemeaccount (fid BIGINT, faccountid BIGINT, faccountscope INT, fseq INT, fentryid BIGINT PRIMARY KEY);
CREATE TABLE t_eb_centralschemechecker (fentryid BIGINT, fbasedataid BIGINT, fpkid BIGINT PRIMARY KEY);
