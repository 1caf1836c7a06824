#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it on 127.0.0.1:3306 and creates the
# program's user (ocp/ocp) and its metadb and monitordb databases, the user that the driver stand-in
# logs the proxy's administrator (root@proxysys) in as (proxysys/ocp, kept to the proxy's stand-in tables), and
# the monitor user the program signs in to the stand-in cluster with under ocp.env=oas (ocp_monitor/ocp_monitor,
# reading its system views).
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  (service mariadb start || (mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && \
     (mariadbd-safe --user=mysql >/dev/null 2>&1 &))) >/dev/null 2>&1 || true
  for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS metadb;
CREATE DATABASE IF NOT EXISTS monitordb;
CREATE USER IF NOT EXISTS 'ocp'@'localhost' IDENTIFIED BY 'ocp';
CREATE USER IF NOT EXISTS 'ocp'@'127.0.0.1' IDENTIFIED BY 'ocp';
GRANT ALL PRIVILEGES ON *.* TO 'ocp'@'localhost' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'ocp'@'127.0.0.1' WITH GRANT OPTION;
CREATE USER IF NOT EXISTS 'proxysys'@'localhost' IDENTIFIED BY 'ocp';
CREATE USER IF NOT EXISTS 'proxysys'@'127.0.0.1' IDENTIFIED BY 'ocp';
GRANT ALL PRIVILEGES ON obproxy_standin.* TO 'proxysys'@'localhost';
GRANT ALL PRIVILEGES ON obproxy_standin.* TO 'proxysys'@'127.0.0.1';
CREATE USER IF NOT EXISTS 'ocp_monitor'@'localhost' IDENTIFIED BY 'ocp_monitor';
CREATE USER IF NOT EXISTS 'ocp_monitor'@'127.0.0.1' IDENTIFIED BY 'ocp_monitor';
GRANT SELECT ON oceanbase.* TO 'ocp_monitor'@'localhost';
GRANT SELECT ON oceanbase.* TO 'ocp_monitor'@'127.0.0.1';
FLUSH PRIVILEGES;
SET GLOBAL max_connections = 2000;
SQL
