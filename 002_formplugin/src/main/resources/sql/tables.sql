CREATE TABLE t_eb_approvebillentry (fentryid BIGINT, ftempid BIGINT);
CREATE TABLE t_eb_startparamter (fid BIGINT PRIMARY KEY, fbillid BIGINT, forgid BIGINT, flongnumber VARCHAR(255), fshowebbalance BOOLEAN, fshowcheckmempermission BOOLEAN, fshowbeyondmessage BOOLEAN);
