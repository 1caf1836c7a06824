-- AWR history (perf.awr / perf.ash / perf.sql.diag snapshot / perf.transaction): cluster snapshots and
-- the rows each snapshot item writes. Interval and collect times are microseconds.

CREATE TABLE IF NOT EXISTS ob_hist_snapshot (
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  begin_interval_time BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  auto_generated TINYINT(1) NOT NULL DEFAULT 1,
  task_instance_id BIGINT NULL,
  error_count BIGINT NOT NULL DEFAULT 0,
  error_info TEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (cluster_id, snapshot_id),
  KEY idx_ob_hist_snapshot_ob_cluster (ob_cluster_id, cluster_name, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_cluster (
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  cluster_create_time TIMESTAMP(6) NULL,
  ob_version VARCHAR(64) NULL,
  type VARCHAR(32) NULL,
  server_count INT NULL,
  tenant_count INT NULL,
  start_compaction_time TIMESTAMP(6) NULL,
  end_compaction_time TIMESTAMP(6) NULL,
  end_interval_time BIGINT NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (cluster_id, snapshot_id)
);

CREATE TABLE IF NOT EXISTS ob_hist_server (
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  server_id BIGINT NOT NULL,
  snapshot_id BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  port INT NOT NULL,
  zone_name VARCHAR(128) NOT NULL,
  rootserver_type VARCHAR(32) NULL,
  inner_status VARCHAR(32) NOT NULL,
  start_time TIMESTAMP(6) NULL,
  stop_time TIMESTAMP(6) NULL,
  total_cpu DOUBLE NULL,
  cpu_assigned DOUBLE NULL,
  total_memory BIGINT NULL,
  memory_assigned BIGINT NULL,
  total_disk BIGINT NULL,
  disk_in_used BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (cluster_id, snapshot_id, server_id, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_replica (
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ip_address VARCHAR(64) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  data_size BIGINT NOT NULL,
  replica_count BIGINT NOT NULL,
  leader_count BIGINT NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (cluster_id, snapshot_id, ip_address, ob_tenant_id, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_tenant (
  cluster_id BIGINT NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  name VARCHAR(128) NOT NULL,
  mode VARCHAR(32) NOT NULL,
  primary_zone VARCHAR(512) NOT NULL,
  locality VARCHAR(1024) NOT NULL,
  unit_config_str VARCHAR(2048) NOT NULL,
  server_list VARCHAR(2048) NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (cluster_id, snapshot_id, ob_tenant_id, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_sysstat (
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  name VARCHAR(128) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  ip_address VARCHAR(64) NULL,
  start_value_ps DOUBLE NOT NULL,
  end_value_ps DOUBLE NOT NULL,
  max_value_ps DOUBLE NOT NULL,
  min_value_ps DOUBLE NOT NULL,
  max_value_ps_first_occurred BIGINT NOT NULL,
  min_value_ps_first_occurred BIGINT NOT NULL,
  count BIGINT NOT NULL,
  total_value DOUBLE NOT NULL,
  median_value DOUBLE NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (cluster_id, snapshot_id, ob_tenant_id, name, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_rpc (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  incoming_count BIGINT NULL,
  incoming_size_byte BIGINT NULL,
  outgoing_count BIGINT NULL,
  outgoing_size_byte BIGINT NULL,
  outgoing_fail_count BIGINT NULL,
  net_delay_time_us BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_clog (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  rpc_success_time_us BIGINT NULL,
  rpc_success_count BIGINT NULL,
  rpc_count BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_gts (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  rpc_count BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_location_cache (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  rpc_renew_count BIGINT NULL,
  renew_count BIGINT NULL,
  rpc_renew_fail_count BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_row_lock (
  cluster_id BIGINT NOT NULL,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  success_count BIGINT NOT NULL,
  fail_count BIGINT NOT NULL,
  wait_time BIGINT NOT NULL,
  timeout_count BIGINT NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (cluster_id, snapshot_id, ob_tenant_id, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_partition_hit (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  local_count BIGINT NULL,
  remote_count BIGINT NULL,
  distribute_count BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_packet (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  packet_code BIGINT NOT NULL,
  end_interval_time BIGINT NOT NULL,
  packet_name VARCHAR(128) NULL,
  incoming_count BIGINT NULL,
  incoming_size_byte BIGINT NULL,
  outgoing_count BIGINT NULL,
  outgoing_size_byte BIGINT NULL,
  outgoing_fail_count BIGINT NULL,
  outgoing_timeout_count BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, packet_code, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_cache (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NOT NULL,
  cache_name VARCHAR(128) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  get_count BIGINT NULL,
  hit_count BIGINT NULL,
  miss_count BIGINT NULL,
  cache_size_byte BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, cache_name, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_parameter (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  scope VARCHAR(32) NOT NULL,
  scope_value VARCHAR(128) NOT NULL,
  name VARCHAR(128) NOT NULL,
  end_interval_time BIGINT NOT NULL,
  value TEXT NULL,
  modify_time TIMESTAMP(6) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, scope, scope_value, name, end_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_system_event (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NULL,
  event_id BIGINT NOT NULL,
  event_name VARCHAR(256) NULL,
  wait_class VARCHAR(128) NULL,
  total_waits BIGINT NULL,
  total_timeouts BIGINT NULL,
  time_waited_us BIGINT NULL,
  end_interval_time BIGINT NOT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  PRIMARY KEY (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, event_id)
);

CREATE TABLE IF NOT EXISTS ob_hist_memory (
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  snapshot_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ip VARCHAR(64) NULL,
  end_interval_time BIGINT NOT NULL,
  context VARCHAR(256) NOT NULL,
  item_count BIGINT NULL,
  hold_byte BIGINT NULL,
  used_byte BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_ob_hist_memory (ob_cluster_id, cluster_name, snapshot_id)
);

-- Last hour's raw counters per cluster and kind, for the hourly deltas (ObHistHourCacheRepository).
CREATE TABLE IF NOT EXISTS ob_hist_hour_cache (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cache_type VARCHAR(32) NOT NULL,
  cluster_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  cache_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  name VARCHAR(256) NOT NULL,
  value TEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_ob_hist_hour_cache (cluster_id, cache_type, cache_time)
);

CREATE TABLE IF NOT EXISTS ob_wait_event (
  event_id BIGINT NOT NULL PRIMARY KEY,
  event_name VARCHAR(256) NOT NULL,
  wait_class_id BIGINT NOT NULL,
  wait_class_name VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS ob_hist_trans_stat_v2 (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  collect_time BIGINT NOT NULL,
  ob_cluster_id BIGINT NOT NULL,
  cluster_name VARCHAR(128) NOT NULL,
  ob_tenant_id BIGINT NOT NULL,
  ob_server_id BIGINT NOT NULL,
  trans_id VARCHAR(512) NULL,
  tx_id VARCHAR(64) NULL,
  session_id BIGINT NULL,
  log_size_byte BIGINT NULL,
  participants TEXT NULL,
  sql_number BIGINT NULL,
  current_participant VARCHAR(512) NULL,
  trans_type INT NULL,
  ctx_create_time BIGINT NULL,
  ctx_trans_state INT NULL,
  ls_id BIGINT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_collect_time_cluster_info (collect_time, ob_cluster_id, cluster_name)
);
