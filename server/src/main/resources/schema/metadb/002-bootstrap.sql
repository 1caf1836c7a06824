-- Tables the bootstrap (007_bootstrap) writes before Spring starts: availability zones (MazInitializer,
-- MazPropertyManager), the multi-cluster settings (McInitializer) and the AI settings (AiPropertiesInitializer).

CREATE TABLE IF NOT EXISTS maz_azone (
  id BIGINT NOT NULL AUTO_INCREMENT,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(512) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY uk_maz_azone_name (name)
);

CREATE TABLE IF NOT EXISTS maz_azone_config (
  id BIGINT NOT NULL AUTO_INCREMENT,
  azone_id BIGINT NOT NULL,
  `key` VARCHAR(128) NOT NULL,
  value VARCHAR(4096) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY uk_maz_azone_config_azone_key (azone_id, `key`)
);

CREATE TABLE IF NOT EXISTS mc_ocp_cluster_config (
  id BIGINT NOT NULL AUTO_INCREMENT,
  name VARCHAR(128) NOT NULL,
  current_value VARCHAR(1024) NULL,
  default_value VARCHAR(1024) NULL,
  description VARCHAR(512) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY uk_mc_ocp_cluster_config_name (name)
);

INSERT IGNORE INTO mc_ocp_cluster_config (name, current_value, default_value, description) VALUES
  ('ocp.multi-cluster.enabled', 'false', 'false', 'whether this OCP runs in multi-cluster mode'),
  ('ocp.cluster.id', NULL, NULL, 'id of this OCP cluster in multi-cluster mode'),
  ('ocp.cluster.name', NULL, NULL, 'name of this OCP cluster in multi-cluster mode'),
  ('ocp.cluster.role', NULL, NULL, 'role of this OCP cluster in multi-cluster mode, e.g. PRIMARY');

CREATE TABLE IF NOT EXISTS AI_CONFIG_PROPERTIES (
  ID BIGINT NOT NULL AUTO_INCREMENT,
  NAME VARCHAR(128) NOT NULL,
  VALUE VARCHAR(4096) NULL,
  DEFAULT_VALUE VARCHAR(4096) NULL,
  DESCRIPTION VARCHAR(512) NULL,
  CREATE_TIME DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UPDATE_TIME DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (ID),
  UNIQUE KEY uk_ai_config_properties_name (NAME)
);

INSERT IGNORE INTO AI_CONFIG_PROPERTIES (NAME, VALUE, DEFAULT_VALUE, DESCRIPTION) VALUES
  ('ocp.ai.enabled', NULL, 'false', 'whether the AI assistant is on; the default follows the monitor database version'),
  ('ocp.ai.assistant.ob.version', NULL, NULL, 'version of the monitor database the AI assistant stores its data in'),
  ('ocp.ai.assistant.vector.index.memory.percentage', NULL, '30', 'share of tenant memory for vector indexes, in percent');

-- Config properties (table of 001-core.sql) that the bootstrap switches.
INSERT IGNORE INTO config_properties (name, default_value, description, need_restart, multi_azone) VALUES
  ('ocp.multi-az.enabled', 'false', 'Multi availability zone mode', 1, 0);
