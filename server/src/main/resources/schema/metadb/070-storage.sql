-- Stored objects (files kept per bucket) and the software packages made from them.

CREATE TABLE IF NOT EXISTS storage_object_meta (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  bucket_name VARCHAR(128) NOT NULL,
  bucket_type VARCHAR(32) NOT NULL,
  name VARCHAR(512) NOT NULL,
  extension VARCHAR(32) DEFAULT NULL,
  total_size BIGINT DEFAULT NULL,
  sha1 VARCHAR(40) DEFAULT NULL,
  sha256 VARCHAR(64) DEFAULT NULL,
  creator_id BIGINT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  UNIQUE KEY uk_storage_object_meta_bucket_name (bucket_name, name)
);

CREATE TABLE IF NOT EXISTS compute_software_package_meta (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(256) NOT NULL,
  version VARCHAR(64) DEFAULT NULL,
  build_number VARCHAR(64) DEFAULT NULL,
  lse_mark VARCHAR(16) DEFAULT NULL,
  operating_system VARCHAR(64) DEFAULT NULL,
  architecture VARCHAR(32) DEFAULT NULL,
  type VARCHAR(64) DEFAULT NULL,
  object_id BIGINT DEFAULT NULL,
  create_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6),
  update_time DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  KEY idx_software_package_object (object_id),
  KEY idx_software_package_name_version (name, version)
);
