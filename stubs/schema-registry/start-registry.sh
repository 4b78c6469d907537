#!/usr/bin/env bash
# Starts the Schema Registry stand-in (com.dortafen.schemaregistry.SchemaRegistryServer, schemas
# kept in memory) on 127.0.0.1. Arguments: [port, default 8081] [user:password to require].
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec "$JAVA_HOME/bin/java" -cp "target/classes:$(cat target/classpath.txt)" \
  com.dortafen.schemaregistry.SchemaRegistryServer "$@"
