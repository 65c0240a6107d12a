CREATE TABLE schema_change_log (
  version         VARCHAR(255) NOT NULL,
  description     VARCHAR(1024),
  start_time      BIGINT       NOT NULL,
  update_time     BIGINT       NOT NULL,
  status          VARCHAR(32)  NOT NULL,
  exec_type       VARCHAR(32)  NOT NULL,
  product_version VARCHAR(64),
  initial_version VARCHAR(64),
  server_id       VARCHAR(64),
  CONSTRAINT schema_change_log_pk PRIMARY KEY (version)
);
