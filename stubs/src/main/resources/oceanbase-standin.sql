-- Stand-in schema for the cluster (see com.veldevel.jdbc.Driver): the system views and settings that the
-- project's SQL reads or changes, as plain tables in the `oceanbase` database of this machine's MariaDB.
-- Created by the driver on its first connection to a server; statements end with ";" at the end of a line.
CREATE DATABASE IF NOT EXISTS oceanbase;

-- Facts about the cluster that functions like ob_version() give.
CREATE TABLE IF NOT EXISTS oceanbase.STANDIN_CLUSTER_INFO (
  NAME VARCHAR(128) NOT NULL PRIMARY KEY,
  VALUE VARCHAR(1024) NULL
);
INSERT IGNORE INTO oceanbase.STANDIN_CLUSTER_INFO (NAME, VALUE) VALUES ('version', '4.3.5.2');

-- Cluster and tenant parameters: SHOW PARAMETERS reads them, ALTER SYSTEM SET writes them.
CREATE TABLE IF NOT EXISTS oceanbase.GV$OB_PARAMETERS (
  SVR_IP VARCHAR(46) NOT NULL DEFAULT '127.0.0.1',
  SVR_PORT BIGINT NOT NULL DEFAULT 2882,
  ZONE VARCHAR(128) NOT NULL DEFAULT 'zone1',
  SCOPE VARCHAR(64) NOT NULL DEFAULT 'CLUSTER',
  TENANT_ID BIGINT NULL,
  NAME VARCHAR(128) NOT NULL PRIMARY KEY,
  DATA_TYPE VARCHAR(128) NULL,
  VALUE VARCHAR(4096) NULL,
  INFO VARCHAR(4096) NULL,
  SECTION VARCHAR(128) NULL,
  EDIT_LEVEL VARCHAR(128) NULL DEFAULT 'DYNAMIC_EFFECTIVE',
  DEFAULT_VALUE VARCHAR(4096) NULL
);
INSERT IGNORE INTO oceanbase.GV$OB_PARAMETERS (SCOPE, NAME, DATA_TYPE, VALUE, INFO, SECTION, DEFAULT_VALUE) VALUES
  ('TENANT', 'memstore_limit_percentage', 'INT', '50', 'memstore share of tenant memory, in percent', 'TENANT', '50'),
  ('TENANT', 'ob_vector_memory_limit_percentage', 'INT', '0', 'vector index share of tenant memory, in percent', 'TENANT', '0');

-- The proxy (obproxy/ODP), in the obproxy_standin database: what SHOW proxyconfig, ALTER proxyconfig SET,
-- show proxyinfo binary, show proxycluster, the layered proxy_config table and proxyconfig.security_config
-- read and change.
CREATE DATABASE IF NOT EXISTS obproxy_standin;

-- Global proxy config (SHOW proxyconfig / ALTER proxyconfig SET).
CREATE TABLE IF NOT EXISTS obproxy_standin.proxyconfig (
  name VARCHAR(128) NOT NULL PRIMARY KEY,
  value VARCHAR(4096) NULL,
  info VARCHAR(1024) NULL,
  need_reboot VARCHAR(8) NOT NULL DEFAULT 'false',
  visible_level VARCHAR(32) NOT NULL DEFAULT 'USER',
  `range` VARCHAR(256) NULL,
  config_level VARCHAR(32) NOT NULL DEFAULT 'LEVEL_GLOBAL'
);
INSERT IGNORE INTO obproxy_standin.proxyconfig (name, value, info, need_reboot, visible_level, `range`) VALUES
  ('proxy_id', '0', 'used to identify each obproxy, it can not be larger than 8191', 'true', 'SYS', '[0, 8191]'),
  ('log_dir_size_threshold', '64GB', 'max usable space size of log dir, used to decide whether should clean up log file', 'false', 'USER', '[256MB, 1PB]'),
  ('enable_cluster_checkout', 'true', 'if enable cluster checkout, proxy will send cluster name when login and server will check it', 'false', 'USER', ''),
  ('init_sql', '', 'sql executed on every new server session', 'false', 'USER', ''),
  ('binlog_service_ip', '', 'address of the binlog service, ip:port', 'false', 'USER', ''),
  ('obproxy_config_server_url', '', 'url of config info, rs list and so on', 'false', 'USER', '');

-- The proxy binary (show proxyinfo binary): one row.
CREATE TABLE IF NOT EXISTS obproxy_standin.proxyinfo_binary (
  name VARCHAR(64) NOT NULL PRIMARY KEY,
  info VARCHAR(1024) NULL,
  version_info VARCHAR(128) NULL
);
INSERT IGNORE INTO obproxy_standin.proxyinfo_binary (name, info, version_info) VALUES
  ('obproxy', 'OceanBase Database Proxy (stand-in)', '4.2.3.0');

-- Clusters the proxy knows (show proxycluster).
CREATE TABLE IF NOT EXISTS obproxy_standin.proxycluster (
  cluster_name VARCHAR(128) NOT NULL,
  ob_cluster_id VARCHAR(32) NOT NULL DEFAULT '0',
  rs_url VARCHAR(1024) NULL,
  rs_address VARCHAR(1024) NULL,
  role VARCHAR(32) NULL,
  replica_type VARCHAR(32) NULL,
  PRIMARY KEY (cluster_name, ob_cluster_id)
);

-- Layered config (REPLACE INTO / SELECT / DELETE on proxy_config); one row per scope and name.
CREATE TABLE IF NOT EXISTS obproxy_standin.proxy_config (
  vid BIGINT NULL,
  vip VARCHAR(64) NULL,
  vport INT NULL,
  tenant_name VARCHAR(128) NULL,
  cluster_name VARCHAR(128) NULL,
  name VARCHAR(128) NOT NULL,
  value VARCHAR(4096) NULL,
  info VARCHAR(1024) NULL,
  `range` VARCHAR(256) NULL,
  need_reboot VARCHAR(8) NULL,
  visible_level VARCHAR(32) NULL,
  config_level VARCHAR(32) NOT NULL,
  scope_key VARCHAR(512) AS (CONCAT_WS('|', IFNULL(vid, ''), IFNULL(vip, ''), IFNULL(vport, ''),
    IFNULL(cluster_name, ''), IFNULL(tenant_name, ''), name, config_level)) PERSISTENT,
  UNIQUE KEY uk_proxy_config_scope (scope_key)
);

-- SSL config (update proxyconfig.security_config).
CREATE TABLE IF NOT EXISTS obproxy_standin.security_config (
  APP_NAME VARCHAR(64) NOT NULL,
  VERSION VARCHAR(16) NOT NULL,
  CONFIG_VAL TEXT NULL,
  PRIMARY KEY (APP_NAME, VERSION)
);
INSERT IGNORE INTO obproxy_standin.security_config (APP_NAME, VERSION, CONFIG_VAL) VALUES ('obproxy', '1', '{}');
