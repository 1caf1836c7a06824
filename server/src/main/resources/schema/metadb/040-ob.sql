-- OB clusters, their zones, servers and tenants; obproxy clusters; the multi-cluster copies the
-- config server reads in multi-cluster mode.

CREATE TABLE IF NOT EXISTS ob_cluster_group (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(512) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_ob_cluster_group_name (name)
);

CREATE TABLE IF NOT EXISTS ob_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  ob_cluster_id BIGINT NULL,
  group_id BIGINT NULL,
  type VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  ob_version VARCHAR(64) NULL,
  architecture VARCHAR(32) NULL,
  rootserver_json MEDIUMTEXT NULL,
  offline TINYINT NOT NULL DEFAULT 0,
  credential_id BIGINT NULL,
  log_service_cluster_id BIGINT NULL,
  sync_status VARCHAR(32) NULL,
  vpc_id BIGINT NULL,
  creator VARCHAR(128) NULL,
  modifier VARCHAR(128) NULL,
  description VARCHAR(512) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_ob_cluster_name_id (name, ob_cluster_id)
);

CREATE TABLE IF NOT EXISTS ob_zone (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NOT NULL,
  name VARCHAR(128) NOT NULL,
  idc_name VARCHAR(128) NULL,
  region_name VARCHAR(128) NULL,
  status VARCHAR(32) NULL,
  compaction_status VARCHAR(32) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_ob_zone_cluster (cluster_id)
);

CREATE TABLE IF NOT EXISTS ob_server (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NOT NULL,
  zone_id BIGINT NULL,
  ob_server_id BIGINT NULL,
  host_id BIGINT NULL,
  ip VARCHAR(64) NOT NULL,
  port INT NULL,
  sql_port INT NULL,
  version VARCHAR(128) NULL,
  with_rootserver TINYINT NULL,
  status VARCHAR(32) NULL,
  inner_status VARCHAR(32) NULL,
  start_time TIMESTAMP(6) NULL,
  stop_time TIMESTAMP(6) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_ob_server_cluster (cluster_id)
);

CREATE TABLE IF NOT EXISTS ob_tenant (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NULL,
  name VARCHAR(128) NOT NULL,
  mode VARCHAR(32) NULL,
  role VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  zone_list VARCHAR(512) NULL,
  locality VARCHAR(512) NULL,
  primary_zone VARCHAR(512) NULL,
  locked TINYINT NULL,
  service_name VARCHAR(256) NULL,
  service_name_status VARCHAR(32) NULL,
  description VARCHAR(512) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_ob_tenant_cluster (cluster_id, name)
);

CREATE TABLE IF NOT EXISTS ob_cluster_idx_id (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_name VARCHAR(128) NOT NULL,
  ob_cluster_id BIGINT NULL,
  idx_id BIGINT NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_ob_cluster_idx_id_name (cluster_name)
);

CREATE TABLE IF NOT EXISTS obproxy_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  work_mode VARCHAR(32) NULL,
  config_url VARCHAR(1024) NULL,
  address VARCHAR(256) NULL,
  port INT NULL,
  status VARCHAR(32) NULL,
  sys_password VARCHAR(256) NULL,
  description VARCHAR(512) NULL,
  creator VARCHAR(128) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_obproxy_cluster_name (name)
);

CREATE TABLE IF NOT EXISTS obproxy_server (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NOT NULL,
  host_id BIGINT NULL,
  ip VARCHAR(64) NOT NULL,
  sql_port INT NOT NULL,
  exporter_port INT NULL,
  version VARCHAR(128) NULL,
  status VARCHAR(32) NULL,
  operate_status VARCHAR(32) NULL,
  start_time TIMESTAMP(6) NULL,
  last_active_time TIMESTAMP(6) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_obproxy_server_cluster (cluster_id)
);

CREATE TABLE IF NOT EXISTS obproxy_ob_link (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  obproxy_cluster_id BIGINT NOT NULL,
  cluster_id BIGINT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_cluster_id BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_obproxy_ob_link_proxy (obproxy_cluster_id),
  KEY idx_obproxy_ob_link_cluster (cluster_name)
);

CREATE TABLE IF NOT EXISTS obproxy_parameter_meta (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  default_value VARCHAR(1024) NULL,
  description VARCHAR(1024) NULL,
  need_reboot TINYINT NULL,
  readonly TINYINT NULL
);

CREATE TABLE IF NOT EXISTS obproxy_parameter_meta_version_association (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  version_range VARCHAR(256) NOT NULL,
  parameter_meta_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_ob_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ocp_cluster_id BIGINT NULL,
  ocp_ob_cluster_id BIGINT NULL,
  ob_cluster_name VARCHAR(128) NOT NULL,
  ob_cluster_id BIGINT NULL,
  type VARCHAR(32) NULL,
  group_name VARCHAR(128) NULL,
  rootserver_json MEDIUMTEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_mc_ob_cluster_name (ob_cluster_name)
);

CREATE TABLE IF NOT EXISTS mc_ob_tenant (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ocp_cluster_id BIGINT NULL,
  ob_cluster_name VARCHAR(128) NOT NULL,
  ob_cluster_id BIGINT NULL,
  ob_tenant_id BIGINT NULL,
  tenant_name VARCHAR(128) NOT NULL,
  role VARCHAR(32) NULL,
  service_name VARCHAR(256) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_mc_ob_tenant_cluster (ob_cluster_name)
);

CREATE TABLE IF NOT EXISTS mc_obproxy_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ocp_cluster_id BIGINT NULL,
  obproxy_cluster_id BIGINT NULL,
  name VARCHAR(128) NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_mc_obproxy_cluster_name (name)
);

CREATE TABLE IF NOT EXISTS mc_ob_cluster_obproxy (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ocp_cluster_id BIGINT NULL,
  obproxy_cluster_name VARCHAR(128) NOT NULL,
  ob_cluster_name VARCHAR(128) NOT NULL,
  ob_cluster_id BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_mc_ob_cluster_obproxy_cluster (ob_cluster_name)
);
