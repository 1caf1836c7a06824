-- SQL and health statistics (perf.oas, perf.parallel): slow SQL samples and their per-minute statistics,
-- and the high-risk SQL found in the SQL texts and in the SQL audit. Each comes in the v1 and the v2
-- table, both read and summed. Times are microseconds since the epoch; collect_time is the UTC day
-- (its midnight) the row was collected on.

-- One row per slow execution of a SQL (a sample of the SQL audit).
CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_sample (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL DEFAULT 0,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  ob_user_id BIGINT NOT NULL DEFAULT 0,
  db_name VARCHAR(128) NULL,
  user_name VARCHAR(128) NULL,
  sql_id VARCHAR(64) NOT NULL,
  request_id BIGINT NOT NULL DEFAULT 0,
  request_time BIGINT NOT NULL,
  elapsed_time BIGINT NOT NULL DEFAULT 0,
  cpu_time BIGINT NOT NULL DEFAULT 0,
  queue_time BIGINT NOT NULL DEFAULT 0,
  get_plan_time BIGINT NOT NULL DEFAULT 0,
  execute_time BIGINT NOT NULL DEFAULT 0,
  net_wait_time BIGINT NOT NULL DEFAULT 0,
  user_io_wait_time BIGINT NOT NULL DEFAULT 0,
  total_wait_time BIGINT NOT NULL DEFAULT 0,
  affected_rows BIGINT NOT NULL DEFAULT 0,
  return_rows BIGINT NOT NULL DEFAULT 0,
  retry_count BIGINT NOT NULL DEFAULT 0,
  table_scan TINYINT(1) NOT NULL DEFAULT 0,
  is_inner_sql TINYINT(1) NOT NULL DEFAULT 0,
  used_worker_count BIGINT NOT NULL DEFAULT 0,
  expected_worker_count BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, request_time, request_id),
  KEY idx_sql_audit_sample_time (request_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_sample_v2 LIKE ob_hist_sql_audit_sample;

-- Slow executions of a SQL summed per server, user and minute.
CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_sample_statistics (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL DEFAULT 0,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  ob_user_id BIGINT NOT NULL DEFAULT 0,
  db_name VARCHAR(128) NULL,
  user_name VARCHAR(128) NULL,
  sql_id VARCHAR(64) NOT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  executions BIGINT NOT NULL DEFAULT 0,
  elapsed_time BIGINT NOT NULL DEFAULT 0,
  max_elapsed_time BIGINT NOT NULL DEFAULT 0,
  cpu_time BIGINT NOT NULL DEFAULT 0,
  max_cpu_time BIGINT NOT NULL DEFAULT 0,
  queue_time BIGINT NOT NULL DEFAULT 0,
  get_plan_time BIGINT NOT NULL DEFAULT 0,
  execute_time BIGINT NOT NULL DEFAULT 0,
  total_wait_time BIGINT NOT NULL DEFAULT 0,
  affected_rows BIGINT NOT NULL DEFAULT 0,
  return_rows BIGINT NOT NULL DEFAULT 0,
  inner_sql_count BIGINT NOT NULL DEFAULT 0,
  used_worker_count BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, begin_interval_time, ob_server_id, ob_db_id, ob_user_id,
    sql_id)
);

CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_sample_statistics_v2 LIKE ob_hist_sql_audit_sample_statistics;

-- SQL whose text is high-risk (e.g. DELETE or UPDATE without a condition, DROP, TRUNCATE), per collect day.
CREATE TABLE IF NOT EXISTS ob_hist_high_risk_sql_text (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  db_name VARCHAR(128) NULL,
  sql_id VARCHAR(64) NOT NULL,
  sql_text MEDIUMTEXT NULL,
  risk_type VARCHAR(64) NOT NULL,
  diagnosis TEXT NULL,
  first_seen_time BIGINT NOT NULL,
  collect_time BIGINT NOT NULL,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, collect_time, ob_db_id, sql_id, risk_type)
);

CREATE TABLE IF NOT EXISTS ob_hist_high_risk_sql_text_v2 LIKE ob_hist_high_risk_sql_text;

-- High-risk executions seen in the SQL audit (e.g. full scans of large tables, huge affected rows).
CREATE TABLE IF NOT EXISTS ob_hist_high_risk_sql_audit (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL DEFAULT 0,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  sql_id VARCHAR(64) NOT NULL,
  risk_type VARCHAR(64) NOT NULL,
  request_time BIGINT NOT NULL,
  collect_time BIGINT NOT NULL,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, collect_time, ob_server_id, ob_db_id, sql_id, risk_type,
    request_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_high_risk_sql_audit_v2 LIKE ob_hist_high_risk_sql_audit;
