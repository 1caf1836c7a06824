-- Log service clusters, their zones and servers, the parameter metadata and parameter templates.

CREATE TABLE IF NOT EXISTS log_service_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  inner_cluster_id BIGINT NULL,
  version VARCHAR(64) NULL,
  status VARCHAR(32) NOT NULL,
  credential_id BIGINT NULL,
  attributes TEXT NULL,
  startup_parameters TEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_log_service_cluster_name (name)
);

CREATE TABLE IF NOT EXISTS log_service_zone (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NOT NULL,
  name VARCHAR(128) NOT NULL,
  region_id BIGINT NULL,
  architecture VARCHAR(32) NULL,
  package_operating_system VARCHAR(64) NULL,
  status VARCHAR(32) NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_log_service_zone_cluster_name (cluster_id, name)
);

CREATE TABLE IF NOT EXISTS log_service_server (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  zone_id BIGINT NOT NULL,
  host_id BIGINT NOT NULL,
  ip VARCHAR(64) NULL,
  svr_port INT NULL,
  web_port INT NULL,
  install_path VARCHAR(1024) NULL,
  run_path VARCHAR(1024) NULL,
  run_user VARCHAR(64) NULL,
  is_lm TINYINT(1) NOT NULL DEFAULT 0,
  status VARCHAR(32) NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_log_service_server_host (host_id),
  KEY idx_log_service_server_zone (zone_id)
);

CREATE TABLE IF NOT EXISTS log_service_parameter_meta (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  scope VARCHAR(32) NOT NULL,
  default_value VARCHAR(1024) NULL,
  value_type VARCHAR(32) NULL,
  min_value VARCHAR(64) NULL,
  max_value VARCHAR(64) NULL,
  need_restart TINYINT(1) NOT NULL DEFAULT 0,
  effect_mode VARCHAR(32) NULL,
  min_version VARCHAR(64) NULL,
  description_i18n_key VARCHAR(256) NULL,
  UNIQUE KEY uk_log_service_parameter_meta (name, scope)
);

-- effect_mode: dynamic (changed while running), static (needs a restart), readonly (never set by users).
INSERT IGNORE INTO log_service_parameter_meta
  (name, scope, default_value, value_type, min_value, max_value, need_restart, effect_mode, min_version,
   description_i18n_key) VALUES
  ('min_oblogservice_version', 'cluster', '1.3.0', 'STRING', NULL, NULL, 0, 'readonly', NULL,
   'logservice.parameter.min_oblogservice_version.description'),
  ('param_version', 'cluster', '1', 'INT', '1', NULL, 0, 'readonly', NULL,
   'logservice.parameter.param_version.description'),
  ('object_store_url', 'cluster', '', 'STRING', NULL, NULL, 0, 'readonly', NULL,
   'logservice.parameter.object_store_url.description'),
  ('enable_syslog_recycle', 'cluster', 'true', 'BOOL', NULL, NULL, 0, 'dynamic', NULL,
   'logservice.parameter.enable_syslog_recycle.description'),
  ('max_syslog_file_count', 'cluster', '100', 'INT', '0', '1000', 0, 'dynamic', NULL,
   'logservice.parameter.max_syslog_file_count.description'),
  ('log_disk_utilization_threshold', 'cluster', '80', 'INT', '10', '100', 0, 'dynamic', NULL,
   'logservice.parameter.log_disk_utilization_threshold.description'),
  ('upload_parallelism', 'cluster', '4', 'INT', '1', '64', 1, 'static', '1.4.0',
   'logservice.parameter.upload_parallelism.description'),
  ('cluster_id', 'cluster', '0', 'INT', NULL, NULL, 0, 'readonly', NULL,
   'logservice.parameter.cluster_id.description');

CREATE TABLE IF NOT EXISTS log_service_parameter_template (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(1024) NULL,
  creator_id BIGINT NULL,
  modifier_id BIGINT NULL,
  create_time TIMESTAMP(6) NULL,
  update_time TIMESTAMP(6) NULL,
  UNIQUE KEY uk_log_service_parameter_template_name (name)
);

CREATE TABLE IF NOT EXISTS log_service_parameter_template_item (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  template_id BIGINT NOT NULL,
  name VARCHAR(128) NOT NULL,
  value VARCHAR(1024) NULL,
  KEY idx_log_service_parameter_template_item_template (template_id)
);
