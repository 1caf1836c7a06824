-- Platform core: config properties, per-cluster/tenant properties, sequences, cache entries, users and
-- organizations.

CREATE TABLE IF NOT EXISTS config_properties (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(256) NOT NULL,
  value TEXT NULL,
  default_value TEXT NULL,
  description VARCHAR(1024) NULL,
  need_restart TINYINT(1) NOT NULL DEFAULT 0,
  multi_azone TINYINT(1) NOT NULL DEFAULT 0,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_config_properties_name (name)
);

INSERT IGNORE INTO config_properties (name, default_value, description, need_restart, multi_azone) VALUES
  ('ocp.site.url', 'http://127.0.0.1:8080', 'Address of this platform as hosts and users reach it', 0, 1),
  ('ocp.config-url.site.url', 'http://127.0.0.1:8080', 'Address of the config URL service', 0, 1),
  ('ocp.config-url.use-request-address', 'false', 'Config URL answers use the address of the request', 0, 0),
  ('ocp.monitordb.host', '127.0.0.1', 'Monitordb host', 1, 1),
  ('ocp.monitordb.port', '3306', 'Monitordb port', 1, 1),
  ('ocp.monitordb.username', 'ocp', 'Monitordb user', 1, 1),
  ('ocp.monitordb.password', 'ocp', 'Monitordb password', 1, 1),
  ('ocp.monitordb.public-key', '', 'Public key the monitordb password is encrypted with (empty: plain)', 1, 0),
  ('ocp.monitordb.database', 'monitordb', 'Monitordb database', 1, 1),
  ('ocp.vpc.mode.enabled', 'false', 'VPC mode', 0, 0),
  ('ocp.ob-cloud.enabled', 'false', 'Clusters are cloud-managed', 1, 0),
  ('ocp.version', '4.3.0', 'Version of this platform', 0, 0),
  ('ocp.agent.version', '4.3.0-20240101000000', 'Full version of the host agent package', 0, 0),
  ('ocp.supported.architecture', 'x86_64,aarch64', 'Host architectures packages may be built for', 0, 0),
  ('ocp.file.local.dir', '/tmp/ocp/files', 'Local directory of stored files', 0, 0),
  ('ocp.file.bucket-type', 'LOCAL', 'Storage type of the file buckets', 0, 0),
  ('ocp.file.sys-package.bucket', 'sys_package', 'Bucket of software packages', 0, 0),
  ('ocp.software-package.signature.check.enabled', 'false', 'Check package signatures on upload', 0, 0),
  ('ocp.software-package.signature.keywords', 'Signature', 'Text that shows a package carries a signature', 0, 0),
  ('ocp.software-package.signature.invalid-keywords', 'NOT OK,BAD', 'Text that shows a signature is invalid', 0, 0),
  ('ocp.software-package.max-count', '500', 'Maximum number of stored software packages', 0, 0),
  ('ocp.software-package.max-total-size-gib', '100', 'Maximum total size of stored software packages, GiB', 0, 0),
  ('ocp.report-center.retention-days', '30', 'Days reports are kept', 0, 0),
  ('ocp.stats-gather.query-overview.timeout-seconds', '60', 'Timeout of the statistics overview query', 0, 0),
  ('ocp.perf.snapshot.generate-deferred.concurrency', '4', 'Parallel deferred snapshot generations', 0, 0),
  ('ocp.operation.default.os.user', 'admin', 'OS user that runs the database processes', 0, 0),
  ('logservice.cluster.parameter.hidden.names', 'min_oblogservice_version,param_version,object_store_url',
   'Log service parameters not shown to users', 0, 0),
  ('binlog.cluster.parameter.blacklist', '', 'Binlog cluster parameters users may not change', 0, 0),
  ('binlog.instance.parameter.blacklist', '', 'Binlog instance parameters users may not change', 0, 0);

CREATE TABLE IF NOT EXISTS hierarchy_property (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(256) NOT NULL,
  cluster_id BIGINT NOT NULL DEFAULT 0,
  tenant_id BIGINT NOT NULL DEFAULT 0,
  value TEXT NULL,
  update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_hierarchy_property (name, cluster_id, tenant_id)
);

CREATE TABLE IF NOT EXISTS sequence (
  name VARCHAR(128) NOT NULL PRIMARY KEY,
  value BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS iam_organization (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  external_id VARCHAR(256) NULL,
  parent_external_id VARCHAR(256) NULL,
  description VARCHAR(1024) NULL,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_iam_organization_name (name)
);

INSERT IGNORE INTO iam_organization (id, name, description) VALUES (1, 'default', 'The built-in organization');

CREATE TABLE IF NOT EXISTS iam_user (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(128) NOT NULL,
  organization_id BIGINT NOT NULL DEFAULT 1,
  is_admin TINYINT(1) NOT NULL DEFAULT 0,
  create_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_iam_user_username (username)
);

INSERT IGNORE INTO iam_user (id, username, organization_id, is_admin) VALUES (1, 'admin', 1, 1);

CREATE TABLE IF NOT EXISTS iam_organization_resource (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  organization_id BIGINT NOT NULL,
  resource_type VARCHAR(64) NOT NULL,
  resource_id BIGINT NOT NULL,
  UNIQUE KEY uk_iam_organization_resource (organization_id, resource_type, resource_id),
  KEY idx_iam_organization_resource_resource (resource_type, resource_id)
);

CREATE TABLE IF NOT EXISTS metadb_cache (
  namespace VARCHAR(128) NOT NULL,
  identifier VARCHAR(256) NOT NULL,
  value LONGTEXT NULL,
  status VARCHAR(32) NULL,
  timestamp BIGINT NULL,
  expired_time TIMESTAMP(6) NULL,
  refresh_expired_time TIMESTAMP(6) NULL,
  PRIMARY KEY (namespace, identifier)
);
