-- Hosts, where they stand (region, IDC, VPC, host type), the services reserved on them, and stored credentials.

CREATE TABLE IF NOT EXISTS compute_region (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(256) DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_compute_region_name (name)
);

CREATE TABLE IF NOT EXISTS compute_idc (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(256) DEFAULT NULL,
  region_id BIGINT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_compute_idc_name (name)
);

-- The system VPC has no row: hosts in it keep vpc_id NULL.
CREATE TABLE IF NOT EXISTS compute_vpc (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(256) DEFAULT '',
  ocp_url VARCHAR(512) DEFAULT NULL,
  config_server_url VARCHAR(512) DEFAULT NULL,
  monitor_db_address VARCHAR(256) DEFAULT NULL,
  monitor_db_port INT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_compute_vpc_name (name)
);

CREATE TABLE IF NOT EXISTS compute_host_type (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(256) DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_compute_host_type_name (name)
);

CREATE TABLE IF NOT EXISTS compute_host (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) DEFAULT NULL,
  alias VARCHAR(128) DEFAULT NULL,
  serial_number VARCHAR(128) DEFAULT NULL,
  inner_ip_address VARCHAR(64) NOT NULL,
  ssh_port INT DEFAULT 22,
  agent_port INT DEFAULT NULL,
  monitor_port INT DEFAULT NULL,
  kind VARCHAR(64) DEFAULT NULL,
  status VARCHAR(32) DEFAULT NULL,
  architecture VARCHAR(32) DEFAULT NULL,
  operating_system VARCHAR(64) DEFAULT NULL,
  description VARCHAR(256) DEFAULT NULL,
  credential_id BIGINT DEFAULT NULL,
  idc_id BIGINT DEFAULT NULL,
  vpc_id BIGINT DEFAULT NULL,
  type_id BIGINT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_compute_host_ip (inner_ip_address)
);

CREATE TABLE IF NOT EXISTS compute_host_service (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  host_id BIGINT NOT NULL,
  type VARCHAR(64) NOT NULL,
  name VARCHAR(256) NOT NULL,
  version VARCHAR(128) DEFAULT NULL,
  software_package_id BIGINT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_compute_host_service (host_id, type, name)
);

CREATE TABLE IF NOT EXISTS compute_host_process (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  host_id BIGINT NOT NULL,
  alias VARCHAR(128) DEFAULT NULL,
  name VARCHAR(128) DEFAULT NULL,
  start_command VARCHAR(1024) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS compute_cpu_bind_core_config (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ob_cluster_id BIGINT DEFAULT NULL,
  config TEXT
);

CREATE TABLE IF NOT EXISTS compute_cpu_bind_core_server_state (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  config_id BIGINT DEFAULT NULL,
  host_id BIGINT DEFAULT NULL,
  state VARCHAR(64) DEFAULT NULL
);

-- One stored credential; cluster_name/tenant_name/username name an OB target, secret is encrypted JSON.
CREATE TABLE IF NOT EXISTS profile_credential (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(256) NOT NULL,
  description VARCHAR(256) DEFAULT NULL,
  target_type VARCHAR(32) NOT NULL,
  cluster_name VARCHAR(128) DEFAULT NULL,
  tenant_name VARCHAR(128) DEFAULT NULL,
  username VARCHAR(128) DEFAULT NULL,
  secret TEXT NOT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_profile_credential_ob (cluster_name, tenant_name, username)
);
