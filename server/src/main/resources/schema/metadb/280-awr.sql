-- Summaries of generated workload (AWR) and ASH reports (ObWorkloadReportMapper, AshReportMapper).
-- Interval times are microseconds.

CREATE TABLE IF NOT EXISTS ob_workload_report_summary (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NULL,
  cluster_name VARCHAR(128) NULL,
  name VARCHAR(256) NOT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  begin_snapshot_id BIGINT NULL,
  end_snapshot_id BIGINT NULL,
  task_instance_id BIGINT NULL,
  status VARCHAR(32) NOT NULL,
  creator VARCHAR(128) NULL,
  scope VARCHAR(32) NULL,
  report_size BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_workload_report_cluster (cluster_id, begin_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_ash_report_summary (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NULL,
  cluster_name VARCHAR(128) NULL,
  tenant_id BIGINT NULL,
  ob_tenant_id BIGINT NULL,
  tenant_name VARCHAR(128) NULL,
  name VARCHAR(256) NOT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  task_instance_id BIGINT NULL,
  status VARCHAR(32) NOT NULL,
  creator VARCHAR(128) NULL,
  report_size BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_ash_report_cluster (cluster_id, tenant_id, begin_interval_time)
);
