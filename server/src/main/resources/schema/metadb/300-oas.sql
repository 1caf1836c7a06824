-- SQL and health statistics (perf.oas) and the outlines the platform created or dropped (perf.sql.diag
-- OutlineService).

CREATE TABLE IF NOT EXISTS ob_outline_history (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  ob_db_id BIGINT NULL,
  outline_id BIGINT NULL,
  database_name VARCHAR(128) NULL,
  outline_name VARCHAR(256) NOT NULL,
  sql_id VARCHAR(64) NULL,
  sql_text MEDIUMTEXT NULL,
  hint TEXT NULL,
  concurrent_num BIGINT NULL,
  plan_uid VARCHAR(256) NULL,
  plan_collect_time_us BIGINT NULL,
  operator_id BIGINT NULL,
  operator_name VARCHAR(128) NULL,
  client_ip VARCHAR(64) NULL,
  outline_type VARCHAR(32) NULL,
  operation_type VARCHAR(16) NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_outline_history_tenant_time (tenant_id, create_time)
);

INSERT IGNORE INTO config_properties (name, default_value, description, need_restart, multi_azone) VALUES
  ('ocp.perf.oas.stat.enabled', 'true', 'SQL and health statistics of clusters and tenants', 1, 0),
  ('ocp.perf.oas.thread-count', '16', 'Threads of the SQL and health statistics', 1, 0),
  ('ocp.perf.oas.query-interval-for-sql-in-hours', '24', 'Hours of the SQL counts of the SQL overview', 0, 0),
  ('ocp.perf.oas.query-interval-for-optimized-in-days', '7', 'Days of the outline counts of the SQL overview', 0, 0),
  ('ocp.perf.sql.new-sql-max-query-range', '7d', 'How long a SQL must not have run to count as new', 0, 0),
  ('ocp.perf.oas.sql-curing.config', '{}', 'JSON config of the CPU-anomaly SQL curing inspection', 0, 0),
  ('ocp.perf.oas.sql-curing.interval-ms', '300000', 'Interval of the CPU-anomaly SQL curing inspection', 1, 0),
  ('ocp.perf.oas.anomaly-event-analyzer.sql-cpu-percent-limit', '10',
    'CPU share (%) above which a SQL is taken as a cause of a CPU anomaly', 0, 0),
  ('ocp.oas.data-platform.site-url', 'http://127.0.0.1:8090', 'Data platform address (ocp.env=oas)', 1, 0);
