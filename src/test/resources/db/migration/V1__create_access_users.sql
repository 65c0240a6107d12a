CREATE TABLE access_users (
  username VARCHAR(64) NOT NULL,
  password VARCHAR(128),
  CONSTRAINT access_users_pk PRIMARY KEY (username)
);
