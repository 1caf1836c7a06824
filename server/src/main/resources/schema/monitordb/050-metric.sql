-- The platform's metric samples (one row per metric, label set and second), read by MetricService and
-- written by MetricPublishService.

CREATE TABLE IF NOT EXISTS ocp_metric_data (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  metric_name VARCHAR(128) NOT NULL,
  labels VARCHAR(2048) NOT NULL,
  timestamp BIGINT NOT NULL,
  value DOUBLE NOT NULL,
  KEY idx_ocp_metric_data_name_time (metric_name, timestamp)
);
