CREATE TABLE t_eb_centralschemeorg (fid BIGINT, forgid BIGINT, fcollectorgid BIGINT, forgscope INT, fseq INT, fentryid BIGINT PRIMARY KEY);
CREATE TABLE t_eb_centralschemeaccount (fid BIGINT, faccountid BIGINT, faccountscope INT, fseq INT, fentryid BIGINT PRIMARY KEY);
CREATE TABLE t_eb_centralschemechecker (fentryid BIGINT, fbasedataid BIGINT, fpkid BIGINT PRIMARY KEY);
CREATE TABLE t_eb_approvebillentry (fentryid BIGINT, ftempid BIGINT);
CREATE TABLE t_eb_startparamter (fbillid BIGINT, forgid BIGINT, flongnumber VARCHAR(255), fshowebbalance BOOLEAN, fshowcheckmempermission BOOLEAN, fshowbeyondmessage BOOLEAN);
