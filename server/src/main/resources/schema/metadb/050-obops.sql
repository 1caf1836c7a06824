-- Cluster operations: the platform's alarms and the arbitration services.

CREATE TABLE IF NOT EXISTS ocp_alarm (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alarm_type VARCHAR(256) NOT NULL,
  labels TEXT NULL,
  status VARCHAR(32) NOT NULL,
  active_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  resolved_at TIMESTAMP(6) NULL,
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_ocp_alarm_type_status (alarm_type, status)
);

-- Arbitration services.
CREATE TABLE IF NOT EXISTS arbitration_service (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NULL,
  host_id BIGINT NULL,
  svr_ip VARCHAR(64) NOT NULL,
  svr_port INT NOT NULL,
  version VARCHAR(128) NULL,
  status VARCHAR(32) NULL,
  group_name VARCHAR(128) NULL,
  description VARCHAR(512) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_arbitration_service_address (svr_ip, svr_port)
);
