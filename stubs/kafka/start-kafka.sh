#!/usr/bin/env bash
# Starts the real Apache Kafka broker, not a stand-in: a single-node KRaft broker on
# localhost:9092, run from Maven Central's org.apache.kafka:kafka_2.13 4.1.1. Its data stays in
# stubs/kafka/target/kafka-data between runs; delete that folder for a fresh broker.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
java="$JAVA_HOME/bin/java"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
if [ ! -f target/kafka-data/meta.properties ]; then
  "$java" -cp "$cp" kafka.tools.StorageTool format --standalone \
    -t "$("$java" -cp "$cp" kafka.tools.StorageTool random-uuid)" -c server.properties
fi
exec "$java" -cp "$cp" kafka.Kafka server.properties
