CREATE TABLE schema_change_log (
  version         VARCHAR2(255) NOT NULL,
  description     VARCHAR2(1024),
  start_time      NUMBER(19, 0) NOT NULL,
  update_time     NUMBER(19, 0) NOT NULL,
  status          VARCHAR2(32)  NOT NULL,
  exec_type       VARCHAR2(32)  NOT NULL,
  product_version VARCHAR2(64),
  initial_version VARCHAR2(64),
  server_id       VARCHAR2(64),
  CONSTRAINT schema_change_log_pk PRIMARY KEY (version)
);
