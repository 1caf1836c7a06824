-- SQL performance history (perf.sql, perf.sql.diag): per-SQL stat rows, their texts, plans and
-- explains, SQL-audit snapshots and the diagnosis results with their task windows. Times are
-- microseconds since the epoch unless named *_time of type TIMESTAMP.

-- Raw per-SQL stats of one collection window. level 0 rows are per server and user; coarser levels
-- are roll-ups.
CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_stat_0 (
  level INT NOT NULL DEFAULT 0,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL DEFAULT 0,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  ob_user_id BIGINT NOT NULL DEFAULT 0,
  sql_id VARCHAR(64) NOT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  plan_id BIGINT NULL,
  first_load_time BIGINT NULL,
  executions BIGINT NOT NULL DEFAULT 0,
  fail_count BIGINT NOT NULL DEFAULT 0,
  cpu_time BIGINT NOT NULL DEFAULT 0,
  max_cpu_time BIGINT NOT NULL DEFAULT 0,
  elapsed_time BIGINT NOT NULL DEFAULT 0,
  max_elapsed_time BIGINT NOT NULL DEFAULT 0,
  db_time BIGINT NOT NULL DEFAULT 0,
  queue_time BIGINT NOT NULL DEFAULT 0,
  get_plan_time BIGINT NOT NULL DEFAULT 0,
  execute_time BIGINT NOT NULL DEFAULT 0,
  net_wait_time BIGINT NOT NULL DEFAULT 0,
  user_io_wait_time BIGINT NOT NULL DEFAULT 0,
  row_lock_wait_time BIGINT NOT NULL DEFAULT 0,
  total_wait_time BIGINT NOT NULL DEFAULT 0,
  affected_rows BIGINT NOT NULL DEFAULT 0,
  return_rows BIGINT NOT NULL DEFAULT 0,
  partition_count BIGINT NOT NULL DEFAULT 0,
  table_scans BIGINT NOT NULL DEFAULT 0,
  disk_reads BIGINT NOT NULL DEFAULT 0,
  retry_count BIGINT NOT NULL DEFAULT 0,
  miss_plans BIGINT NOT NULL DEFAULT 0,
  inner_sql_count BIGINT NOT NULL DEFAULT 0,
  first_execute_time BIGINT NULL,
  last_execute_time BIGINT NULL,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, begin_interval_time, level, ob_server_id, ob_db_id,
    ob_user_id, sql_id),
  KEY idx_sql_audit_stat_0_sql (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, begin_interval_time)
);

-- SQL-audit stats aggregated per snapshot (perf.sql.entity.SqlAuditStatEntity).
CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_stat (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id VARCHAR(64) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL DEFAULT 0,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  sql_id VARCHAR(64) NOT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  first_present_time BIGINT NULL,
  last_present_time BIGINT NULL,
  executions BIGINT NOT NULL DEFAULT 0,
  fail_count BIGINT NOT NULL DEFAULT 0,
  cpu_time BIGINT NOT NULL DEFAULT 0,
  max_cpu_time BIGINT NOT NULL DEFAULT 0,
  elapsed_time BIGINT NOT NULL DEFAULT 0,
  max_elapsed_time BIGINT NOT NULL DEFAULT 0,
  db_time BIGINT NOT NULL DEFAULT 0,
  queue_time BIGINT NOT NULL DEFAULT 0,
  get_plan_time BIGINT NOT NULL DEFAULT 0,
  execute_time BIGINT NOT NULL DEFAULT 0,
  net_wait_time BIGINT NOT NULL DEFAULT 0,
  max_net_wait_time BIGINT NOT NULL DEFAULT 0,
  user_io_wait_time BIGINT NOT NULL DEFAULT 0,
  max_user_io_wait_time BIGINT NOT NULL DEFAULT 0,
  row_lock_wait_time BIGINT NOT NULL DEFAULT 0,
  total_wait_time BIGINT NOT NULL DEFAULT 0,
  affected_rows BIGINT NOT NULL DEFAULT 0,
  max_affected_rows BIGINT NOT NULL DEFAULT 0,
  return_rows BIGINT NOT NULL DEFAULT 0,
  partition_count BIGINT NOT NULL DEFAULT 0,
  table_scans BIGINT NOT NULL DEFAULT 0,
  disk_reads BIGINT NOT NULL DEFAULT 0,
  max_disk_reads BIGINT NOT NULL DEFAULT 0,
  logical_reads BIGINT NOT NULL DEFAULT 0,
  max_logical_reads BIGINT NOT NULL DEFAULT 0,
  retry_count BIGINT NOT NULL DEFAULT 0,
  miss_plans BIGINT NOT NULL DEFAULT 0,
  inner_sql_count BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ob_server_id, ob_db_id, sql_id,
    end_interval_time)
);

-- One row per SQL text (first seen user and database).
CREATE TABLE IF NOT EXISTS ob_hist_sqltext (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  sql_id VARCHAR(64) NOT NULL,
  db_name VARCHAR(128) NULL,
  user_name VARCHAR(128) NULL,
  statement TEXT NULL,
  sql_text MEDIUMTEXT NULL,
  collect_time BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id)
);

-- Plans in the plan cache of each server, collected incrementally (seq grows per tenant). Stat
-- columns are the plan cache totals at collect time.
CREATE TABLE IF NOT EXISTS ob_hist_plan_cache_plan (
  seq BIGINT NOT NULL AUTO_INCREMENT,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  sql_id VARCHAR(64) NOT NULL,
  plan_id BIGINT NOT NULL,
  plan_hash BIGINT NULL,
  plan_union_hash VARCHAR(64) NULL,
  plan_type INT NULL,
  first_load_time BIGINT NOT NULL,
  executions BIGINT NOT NULL DEFAULT 0,
  cpu_time BIGINT NOT NULL DEFAULT 0,
  elapsed_time BIGINT NOT NULL DEFAULT 0,
  collect_time BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (seq),
  UNIQUE KEY uk_plan_cache_plan (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, plan_id, first_load_time),
  KEY idx_plan_cache_plan_sql (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, first_load_time)
);

-- Per-plan stats of one collection window.
CREATE TABLE IF NOT EXISTS ob_hist_plan_cache_stat_0 (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL,
  ob_db_id BIGINT NOT NULL DEFAULT 0,
  sql_id VARCHAR(64) NOT NULL,
  plan_id BIGINT NOT NULL,
  first_load_time BIGINT NOT NULL,
  plan_hash BIGINT NULL,
  plan_union_hash VARCHAR(64) NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  executions BIGINT NOT NULL DEFAULT 0,
  cpu_time BIGINT NOT NULL DEFAULT 0,
  elapsed_time BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, plan_id, first_load_time,
    begin_interval_time)
);

-- Physical plan operators of each plan, keyed by its uid (PlanUid / PlanUnionHashUid form).
CREATE TABLE IF NOT EXISTS ob_hist_plan_explain (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  uid VARCHAR(256) NOT NULL,
  id INT NOT NULL,
  parent_id INT NULL,
  operator VARCHAR(256) NULL,
  object_owner VARCHAR(128) NULL,
  object_name VARCHAR(256) NULL,
  object_alias VARCHAR(256) NULL,
  depth INT NULL,
  rows_count BIGINT NULL,
  cost BIGINT NULL,
  property TEXT NULL,
  collect_time BIGINT NOT NULL,
  PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, uid, id)
);

-- Diagnosis results of the SQL diagnosers.
CREATE TABLE IF NOT EXISTS ocp_perf_sql_diagnosis (
  id BIGINT NOT NULL AUTO_INCREMENT,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  tenant_name VARCHAR(128) NULL,
  ob_server_id BIGINT NULL,
  ob_db_id BIGINT NULL,
  db_name VARCHAR(128) NULL,
  user_name VARCHAR(128) NULL,
  sql_id VARCHAR(64) NOT NULL,
  sql_text_short VARCHAR(1024) NULL,
  diag_type VARCHAR(64) NOT NULL,
  diag_param TEXT NULL,
  executions BIGINT NULL,
  cpu_time BIGINT NULL,
  elapsed_time BIGINT NULL,
  get_plan_time BIGINT NULL,
  db_time BIGINT NULL,
  first_execute_time BIGINT NULL,
  last_execute_time BIGINT NULL,
  plan_id BIGINT NULL,
  first_load_time BIGINT NULL,
  inner_sql_count BIGINT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  PRIMARY KEY (id),
  UNIQUE KEY uk_perf_sql_diagnosis (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, diag_type,
    begin_interval_time),
  KEY idx_perf_sql_diagnosis_time (begin_interval_time)
);

-- Windows of the diagnosis rounds, one row per round and task type.
CREATE TABLE IF NOT EXISTS ocp_perf_sql_diagnosis_task (
  id BIGINT NOT NULL AUTO_INCREMENT,
  task_type VARCHAR(64) NOT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  status VARCHAR(32) NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (id),
  KEY idx_perf_sql_diagnosis_task (task_type, end_interval_time)
);
