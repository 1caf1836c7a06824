-- System checker of hosts (records, status, check and repair results, the repair-plan catalogue) and the
-- inspection it runs (tags, items, reports). Items of the tags 901 (cluster servers) and 902 (proxies) compare a fact
-- the host agent reports with an expected value; each item's identifier is the check_item_id of its repair plan.

CREATE TABLE IF NOT EXISTS compute_system_checker_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  type VARCHAR(32) NOT NULL,
  task_id BIGINT DEFAULT NULL,
  product_types VARCHAR(256) DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6)
);

CREATE TABLE IF NOT EXISTS compute_system_checker_status (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  host_id BIGINT NOT NULL,
  status VARCHAR(64) DEFAULT NULL,
  stage VARCHAR(32) DEFAULT NULL,
  last_check_record_id BIGINT DEFAULT NULL,
  last_repair_record_id BIGINT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_compute_system_checker_status_host (host_id)
);

CREATE TABLE IF NOT EXISTS compute_system_checker_check_result (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  record_id BIGINT NOT NULL,
  report_id BIGINT DEFAULT NULL,
  risky_count INT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  KEY idx_compute_system_checker_check_result_record (record_id)
);

CREATE TABLE IF NOT EXISTS compute_system_checker_repair_result (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  record_id BIGINT NOT NULL,
  check_item VARCHAR(256) NOT NULL,
  check_item_id BIGINT NOT NULL,
  current_config VARCHAR(1024) DEFAULT NULL,
  repaired TINYINT(1) DEFAULT NULL,
  error_message VARCHAR(4096) DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_compute_system_checker_repair_result_record (record_id, check_item)
);

-- repair_method and rollback_method name a RepairMethod by its class name ('' = none); parameters are the JSON
-- the method reads; rollback_replace_field is the rollback parameter that gets the value found before the repair.
CREATE TABLE IF NOT EXISTS compute_system_checker_repair_plan (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  description VARCHAR(512) NOT NULL,
  check_item VARCHAR(256) NOT NULL,
  check_item_id BIGINT NOT NULL,
  repairable TINYINT(1) NOT NULL,
  repair_hint VARCHAR(512) NOT NULL,
  repair_method VARCHAR(128) NOT NULL,
  parameters VARCHAR(2048) NOT NULL,
  rollback_method VARCHAR(128) NOT NULL,
  rollback_parameters VARCHAR(2048) NOT NULL,
  rollback_replace_field VARCHAR(128) NOT NULL,
  UNIQUE KEY uk_compute_system_checker_repair_plan_item (check_item_id)
);

CREATE TABLE IF NOT EXISTS inspection_tag (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description VARCHAR(256) DEFAULT NULL
);

-- fact_key: the fact the host agent reports (see AgentExecutor.getSystemFacts); comparison EQ (same text) or GE
-- (number not below, "unlimited" above all); level: HIGH, MEDIUM or LOW when the comparison does not hold.
CREATE TABLE IF NOT EXISTS inspection_item (
  id BIGINT NOT NULL PRIMARY KEY,
  identifier BIGINT NOT NULL,
  name VARCHAR(256) NOT NULL,
  object_type VARCHAR(32) NOT NULL,
  fact_key VARCHAR(256) NOT NULL,
  comparison VARCHAR(8) NOT NULL,
  expected_value VARCHAR(256) NOT NULL,
  level VARCHAR(16) NOT NULL,
  UNIQUE KEY uk_inspection_item_identifier (identifier)
);

CREATE TABLE IF NOT EXISTS inspection_item_tag (
  item_id BIGINT NOT NULL,
  tag_id BIGINT NOT NULL,
  PRIMARY KEY (item_id, tag_id)
);

CREATE TABLE IF NOT EXISTS inspection_report (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  object_type VARCHAR(32) NOT NULL,
  object_id BIGINT NOT NULL,
  tag_id BIGINT NOT NULL,
  task_state VARCHAR(16) NOT NULL,
  error_message VARCHAR(4096) DEFAULT NULL,
  item_total_count INT NOT NULL DEFAULT 0,
  high_risk_count INT NOT NULL DEFAULT 0,
  medium_risk_count INT NOT NULL DEFAULT 0,
  low_risk_count INT NOT NULL DEFAULT 0,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  finish_time DATETIME(6) DEFAULT NULL,
  KEY idx_inspection_report_object (object_type, object_id)
);

CREATE TABLE IF NOT EXISTS inspection_report_item (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  report_id BIGINT NOT NULL,
  item_id BIGINT NOT NULL,
  level VARCHAR(16) DEFAULT NULL,
  value VARCHAR(1024) DEFAULT NULL,
  raw_value VARCHAR(1024) DEFAULT NULL,
  KEY idx_inspection_report_item_report (report_id)
);

INSERT IGNORE INTO inspection_tag (id, name, description) VALUES
  (901, 'OceanBase host', 'Host settings an OceanBase server needs'),
  (902, 'OBProxy host', 'Host settings an OBProxy needs');

INSERT IGNORE INTO inspection_item (id, identifier, name, object_type, fact_key, comparison, expected_value, level) VALUES
  (9001, 1001, 'Kernel parameter vm.swappiness', 'HOST', 'kernel_param:vm.swappiness', 'EQ', '0', 'MEDIUM'),
  (9002, 1002, 'Kernel parameter vm.max_map_count', 'HOST', 'kernel_param:vm.max_map_count', 'GE', '655360', 'MEDIUM'),
  (9003, 1003, 'Kernel parameter fs.aio-max-nr', 'HOST', 'kernel_param:fs.aio-max-nr', 'GE', '1048576', 'MEDIUM'),
  (9004, 1004, 'Open files limit of user admin', 'HOST', 'limit:admin:nofile', 'GE', '655350', 'HIGH'),
  (9005, 1005, 'Swap', 'HOST', 'system:swap', 'EQ', 'off', 'LOW'),
  (9006, 1006, 'Transparent huge pages', 'HOST', 'system:thp', 'EQ', 'never', 'MEDIUM'),
  (9007, 1007, 'SELinux', 'HOST', 'system:selinux', 'EQ', 'disabled', 'LOW'),
  (9008, 1008, 'Clock source', 'HOST', 'system:clockSource', 'EQ', 'tsc', 'LOW'),
  (9009, 1009, 'Firewall service', 'HOST', 'service:firewalld', 'EQ', 'inactive', 'LOW'),
  (9010, 1010, 'Package libaio', 'HOST', 'package:libaio', 'EQ', 'installed', 'HIGH'),
  (9011, 1011, 'User admin', 'HOST', 'user:admin', 'EQ', 'present', 'HIGH'),
  (9012, 1012, 'CPU count', 'HOST', 'system:cpuCount', 'GE', '4', 'HIGH'),
  (9013, 1013, 'Kernel parameter net.core.somaxconn', 'HOST', 'kernel_param:net.core.somaxconn', 'GE', '2048', 'LOW');

INSERT IGNORE INTO inspection_item_tag (item_id, tag_id) VALUES
  (9001, 901), (9002, 901), (9003, 901), (9004, 901), (9005, 901), (9006, 901), (9007, 901), (9008, 901),
  (9009, 901), (9010, 901), (9011, 901), (9012, 901),
  (9004, 902), (9009, 902), (9011, 902), (9013, 902);

INSERT IGNORE INTO compute_system_checker_repair_plan (check_item_id, check_item, description, repairable, repair_hint,
    repair_method, parameters, rollback_method, rollback_parameters, rollback_replace_field) VALUES
  (1001, 'Kernel parameter vm.swappiness', 'Set vm.swappiness to 0', 1, 'sysctl -w vm.swappiness=0',
    'RepairKernelParams', '{"paramKey": "vm.swappiness", "paramValue": "0"}',
    'RepairKernelParams', '{"paramKey": "vm.swappiness", "paramValue": "60"}', 'paramValue'),
  (1002, 'Kernel parameter vm.max_map_count', 'Set vm.max_map_count to 655360', 1, 'sysctl -w vm.max_map_count=655360',
    'RepairKernelParams', '{"paramKey": "vm.max_map_count", "paramValue": "655360"}',
    'RepairKernelParams', '{"paramKey": "vm.max_map_count", "paramValue": "65530"}', 'paramValue'),
  (1003, 'Kernel parameter fs.aio-max-nr', 'Set fs.aio-max-nr to 1048576', 1, 'sysctl -w fs.aio-max-nr=1048576',
    'RepairKernelParams', '{"paramKey": "fs.aio-max-nr", "paramValue": "1048576"}',
    'RepairKernelParams', '{"paramKey": "fs.aio-max-nr", "paramValue": "65536"}', 'paramValue'),
  (1004, 'Open files limit of user admin', 'Raise the limits of user admin in /etc/security/limits.d', 1,
    'Set nofile of user admin to 655350 in /etc/security/limits.d',
    'RepairProcessLimits', '{"userName": "admin", "option": "nofile", "expectedValue": "655350"}',
    'RepairProcessLimits', '{"userName": "admin", "isReset": true}', ''),
  (1005, 'Swap', 'Turn swap off', 1, 'swapoff -a',
    'RepairSwap', '{"newOption": "off"}', 'RepairSwap', '{"newOption": "on"}', 'newOption'),
  (1006, 'Transparent huge pages', 'Set transparent huge pages to never', 1,
    'echo never > /sys/kernel/mm/transparent_hugepage/enabled',
    'RepairTHP', '{"newOption": "never"}', 'RepairTHP', '{"newOption": "always"}', 'newOption'),
  (1007, 'SELinux', 'Disable SELinux', 1, 'setenforce 0 and SELINUX=disabled in /etc/selinux/config',
    'RepairSelinux', '{"state": "disabled"}', 'RepairSelinux', '{"state": "enforcing"}', 'state'),
  (1008, 'Clock source', 'Use the tsc clock source', 1, 'echo tsc > /sys/devices/system/clocksource/clocksource0/current_clocksource',
    'RepairClockSource', '{"sourceType": "tsc"}', 'RepairClockSource', '{"sourceType": "tsc"}', 'sourceType'),
  (1009, 'Firewall service', 'Stop the firewalld service', 1, 'systemctl stop firewalld',
    'RepairService', '{"name": "firewalld", "opType": "stop"}',
    'RepairService', '{"name": "firewalld", "opType": "start"}', ''),
  (1010, 'Package libaio', 'Install the libaio package', 1, 'yum install -y libaio',
    'RepairPackageNetInstall', '{"name": "libaio"}', '', '{}', ''),
  (1011, 'User admin', 'Create user admin', 1, 'useradd -u 500 -g admin -d /home/admin admin',
    'RepairUserAccount', '{"userName": "admin", "groupName": "admin", "homeDir": "/home/admin", "uid": "500", "gid": "500"}',
    '', '{}', ''),
  (1012, 'CPU count', 'The host needs at least 4 CPUs', 0, 'Use a host with at least 4 CPUs', '', '{}', '', '{}', ''),
  (1013, 'Kernel parameter net.core.somaxconn', 'Set net.core.somaxconn to 2048', 1, 'sysctl -w net.core.somaxconn=2048',
    'RepairKernelParams', '{"paramKey": "net.core.somaxconn", "paramValue": "2048"}',
    'RepairKernelParams', '{"paramKey": "net.core.somaxconn", "paramValue": "128"}', 'paramValue');
