#!/usr/bin/env bash
# Starts the program with what it needs: MariaDB, the stand-ins of stubs/ (host agent on the addresses in
# AGENT_HOSTS, log store, data platform) and then the program through its bootstrap. Arguments go to the
# program (e.g. --maz-enabled=true --maz-settings-json='…', --mc-enabled=true …).
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/mariadb.sh
JAR=server/target/ocp-server-1.0.0-SNAPSHOT.jar
[[ -f $JAR ]] || mvn -B -ntp -q install -DskipTests
standin() { java -cp "$JAR" -Dloader.main="$1" "${@:2}" org.springframework.boot.loader.launch.PropertiesLauncher & }
standin com.veldevel.stubs.agent.AgentStandIn -Dstubs.agent.hosts="${AGENT_HOSTS:-127.0.0.1}"
standin com.veldevel.stubs.logstore.LogStoreStandIn
standin com.veldevel.stubs.dataplatform.DataPlatformStandIn
trap 'kill $(jobs -p) 2>/dev/null' EXIT
JDBC_URL="${JDBC_URL:-jdbc:oceanbase://127.0.0.1:3306/metadb}" JDBC_USERNAME="${JDBC_USERNAME:-ocp@sys#obcluster}" \
  JDBC_PASSWORD="${JDBC_PASSWORD:-ocp}" java -jar "$JAR" "$@"
