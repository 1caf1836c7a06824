-- Binlog service: clusters, their servers, tenant binlog services with their obproxy links and
-- instances, binlog/OB version compatibility, parameter metadata and parameter templates; precheck records.

CREATE TABLE IF NOT EXISTS binlog_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  version VARCHAR(64) NULL,
  address VARCHAR(256) NULL,
  port INT NULL,
  install_attributes TEXT NULL,
  metadb_info TEXT NULL,
  status VARCHAR(32) NOT NULL,
  creator_id BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_binlog_cluster_name (name)
);

CREATE TABLE IF NOT EXISTS binlog_server (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NULL,
  host_id BIGINT NOT NULL,
  ip VARCHAR(64) NULL,
  port INT NULL,
  status VARCHAR(32) NOT NULL,
  creator_id BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_binlog_server_cluster (cluster_id),
  KEY idx_binlog_server_host (host_id)
);

CREATE TABLE IF NOT EXISTS ob_tenant_binlog_service (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  binlog_cluster_id BIGINT NULL,
  binlog_instance_name VARCHAR(128) NULL,
  sys_user_name VARCHAR(128) NULL,
  instance_info TEXT NULL,
  status VARCHAR(32) NOT NULL,
  creator_id BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_ob_tenant_binlog_service_tenant (tenant_id),
  KEY idx_ob_tenant_binlog_service_cluster (binlog_cluster_id)
);

CREATE TABLE IF NOT EXISTS ob_tenant_binlog_service_obproxy_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  service_id BIGINT NULL,
  obproxy_cluster_id BIGINT NOT NULL,
  obproxy_cluster_name VARCHAR(128) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_binlog_obproxy_service (service_id),
  KEY idx_binlog_obproxy_cluster (obproxy_cluster_id)
);

CREATE TABLE IF NOT EXISTS binlog_instance (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  binlog_cluster_id BIGINT NULL,
  ob_tenant_binlog_service_id BIGINT NULL,
  instance_name VARCHAR(128) NOT NULL,
  ip VARCHAR(64) NULL,
  role VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  instance_info TEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_binlog_instance_cluster_name (binlog_cluster_id, instance_name),
  KEY idx_binlog_instance_service (ob_tenant_binlog_service_id)
);

CREATE TABLE IF NOT EXISTS binlog_ob_compatibility_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  binlog_version VARCHAR(64) NOT NULL,
  version_compatible_json TEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_binlog_ob_compatibility_version (binlog_version)
);

CREATE TABLE IF NOT EXISTS binlog_cluster_parameter_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  default_value VARCHAR(1024) NULL,
  need_restart TINYINT(1) NOT NULL DEFAULT 0,
  version VARCHAR(64) NULL,
  description_i18n_key VARCHAR(256) NULL,
  UNIQUE KEY uk_binlog_cluster_parameter_info_name (name)
);

CREATE TABLE IF NOT EXISTS binlog_instance_parameter_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  default_value VARCHAR(1024) NULL,
  need_restart TINYINT(1) NOT NULL DEFAULT 0,
  version VARCHAR(64) NULL,
  description_i18n_key VARCHAR(256) NULL,
  type VARCHAR(32) NOT NULL DEFAULT 'STRING',
  UNIQUE KEY uk_binlog_instance_parameter_info_name (name)
);

CREATE TABLE IF NOT EXISTS binlog_cluster_parameter_template (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(256) NOT NULL,
  description VARCHAR(1024) NULL,
  built_in TINYINT(1) NOT NULL DEFAULT 0,
  creator_id BIGINT NULL,
  modifier_id BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_binlog_cluster_parameter_template_name (name)
);

CREATE TABLE IF NOT EXISTS binlog_cluster_parameter_template_item (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  template_id BIGINT NULL,
  name VARCHAR(128) NOT NULL,
  value VARCHAR(1024) NULL,
  KEY idx_binlog_template_item_template (template_id)
);

CREATE TABLE IF NOT EXISTS pre_check_context (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  check_id VARCHAR(128) NOT NULL,
  task_id BIGINT NULL,
  context TEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_pre_check_context_check_id (check_id)
);

-- Cluster parameters (global keys of the binlog service's config_template table).
INSERT IGNORE INTO binlog_cluster_parameter_info (name, default_value, need_restart, version, description_i18n_key) VALUES
  ('binlog_expire_logs_seconds', '259200', 0, NULL, 'binlog.cluster.parameter.binlog_expire_logs_seconds.description'),
  ('binlog_expire_logs_size', '53687091200', 0, NULL, 'binlog.cluster.parameter.binlog_expire_logs_size.description'),
  ('binlog_max_file_size', '524288000', 0, NULL, 'binlog.cluster.parameter.binlog_max_file_size.description'),
  ('max_instance_replicate_num', '5', 0, NULL, 'binlog.cluster.parameter.max_instance_replicate_num.description'),
  ('node_mem_limit_threshold_percent', '85', 0, NULL, 'binlog.cluster.parameter.node_mem_limit_threshold_percent.description'),
  ('node_disk_limit_threshold_percent', '85', 0, NULL, 'binlog.cluster.parameter.node_disk_limit_threshold_percent.description'),
  ('enable_resource_check', 'true', 1, '4.0.0', 'binlog.cluster.parameter.enable_resource_check.description');

-- Instance parameters (variables of a binlog instance).
INSERT IGNORE INTO binlog_instance_parameter_info (name, default_value, need_restart, version, description_i18n_key, type) VALUES
  ('binlog_expire_logs_seconds', '259200', 0, NULL, 'binlog.instance.parameter.binlog_expire_logs_seconds.description', 'NUMBER'),
  ('binlog_expire_logs_size', '53687091200', 0, NULL, 'binlog.instance.parameter.binlog_expire_logs_size.description', 'NUMBER'),
  ('throttle_dump_rps', '0', 0, NULL, 'binlog.instance.parameter.throttle_dump_rps.description', 'NUMBER'),
  ('throttle_dump_iops', '0', 0, NULL, 'binlog.instance.parameter.throttle_dump_iops.description', 'NUMBER'),
  ('throttle_convert_rps', '0', 0, NULL, 'binlog.instance.parameter.throttle_convert_rps.description', 'NUMBER'),
  ('throttle_convert_iops', '0', 0, NULL, 'binlog.instance.parameter.throttle_convert_iops.description', 'NUMBER'),
  ('binlog_checksum', 'CRC32', 0, NULL, 'binlog.instance.parameter.binlog_checksum.description', 'STRING');

-- Built-in parameter template; name and description are i18n keys.
INSERT IGNORE INTO binlog_cluster_parameter_template (name, description, built_in, creator_id, modifier_id) VALUES
  ('binlog.cluster.parameter.template.default.name', 'binlog.cluster.parameter.template.default.description', 1, 1, 1);
INSERT INTO binlog_cluster_parameter_template_item (template_id, name, value)
  SELECT t.id, 'binlog_expire_logs_seconds', '259200' FROM binlog_cluster_parameter_template t
  WHERE t.name = 'binlog.cluster.parameter.template.default.name'
    AND NOT EXISTS (SELECT 1 FROM binlog_cluster_parameter_template_item i WHERE i.template_id = t.id);
