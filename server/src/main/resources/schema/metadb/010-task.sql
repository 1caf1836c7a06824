CREATE TABLE IF NOT EXISTS task_instance (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(256) NULL,
  state VARCHAR(32) NOT NULL,
  context LONGTEXT NULL,
  tags TEXT NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  end_time TIMESTAMP(6) NULL
);

CREATE TABLE IF NOT EXISTS subtask_instance (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  task_instance_id BIGINT NOT NULL,
  seq INT NOT NULL,
  branch_index INT NULL,
  name VARCHAR(512) NULL,
  state VARCHAR(32) NOT NULL,
  message TEXT NULL,
  start_time TIMESTAMP(6) NULL,
  end_time TIMESTAMP(6) NULL,
  KEY idx_subtask_instance_task (task_instance_id)
);
