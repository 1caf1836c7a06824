-- Multi-availability-zone HA (018_ha/019_maz) and the LB object manager (020_manager). The zones and their
-- config overrides (maz_azone, maz_azone_config) are in 002-bootstrap.sql.

-- Heartbeat of each running server of this platform: one row per address and port, alive until expired_time.
CREATE TABLE IF NOT EXISTS maz_azone_server (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  host VARCHAR(64) NOT NULL,
  port INT NOT NULL,
  azone_name VARCHAR(128) NULL,
  heartbeat_time DATETIME(6) NOT NULL,
  expired_time DATETIME(6) NOT NULL,
  UNIQUE KEY uk_maz_azone_server_host_port (host, port),
  KEY idx_maz_azone_server_azone_name (azone_name),
  KEY idx_maz_azone_server_expired_time (expired_time)
);

-- An IDC belongs to one zone at most.
CREATE TABLE IF NOT EXISTS maz_azone_idc_relation (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  azone_id BIGINT NOT NULL,
  idc_id BIGINT NOT NULL,
  create_time DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_maz_azone_idc_relation_idc (idc_id),
  KEY idx_maz_azone_idc_relation_azone (azone_id)
);

-- The LB object tree: service -> instance -> resource pool -> resource, linked by parent_id (0 = root). state_set
-- holds the object's current state as JSON.
CREATE TABLE IF NOT EXISTS lb_object (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parent_id BIGINT NOT NULL DEFAULT 0,
  object_type VARCHAR(32) NOT NULL,
  external_id BIGINT NULL,
  state VARCHAR(32) NOT NULL,
  service_type VARCHAR(128) NULL,
  state_set JSON NULL,
  app_name VARCHAR(128) NULL,
  create_time DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_lb_object_parent (parent_id),
  KEY idx_lb_object_type_external (object_type, external_id)
);
