package com.dortafen.kafkador;

import static org.junit.jupiter.api.Assertions.*;

import com.dortafen.kafkador.domain.dto.ClusterCredentialsDto;
import com.dortafen.kafkador.domain.dto.RecordFilterDto;
import com.dortafen.kafkador.domain.dto.TopicRecordDto;
import com.dortafen.kafkador.domain.options.AccessMode;
import com.dortafen.kafkador.service.access.LoginAttempts;
import com.dortafen.kafkador.util.RecordFilterMatcher;
import com.dortafen.kafkador.util.metrics.ConfluentMetricsDecoder;
import com.dortafen.kafkador.util.metrics.MetricSample;
import com.dortafen.kafkador.util.metrics.TelemetryMetricsDecoder;

import io.opentelemetry.proto.metrics.v1.Gauge;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, case by case. */
class RulesTest {

  @Test
  void accessModeParsing() {
    assertEquals(Optional.of(AccessMode.LDAP), AccessMode.parse(" ldap "));
    assertEquals(Optional.empty(), AccessMode.parse("  "));
    assertEquals(Optional.empty(), AccessMode.parse("admin"));
    assertFalse(AccessMode.NONE.requiresLogin());
    assertTrue(AccessMode.DATABASE.requiresLogin());
  }

  @Test
  void loginAttemptsBlockThePairAfterFiveFailures() {
    LoginAttempts attempts = new LoginAttempts();
    for (int i = 0; i < 4; i++) {
      attempts.failed("10.0.0.1", "Admin");
    }
    assertFalse(attempts.isBlocked("10.0.0.1", "admin"));
    attempts.succeeded("10.0.0.1", "ADMIN");
    for (int i = 0; i < 4; i++) {
      attempts.failed("10.0.0.1", "admin");
    }
    assertFalse(attempts.isBlocked("10.0.0.1", "admin"), "a success clears the count");
    attempts.failed("10.0.0.1", "admin");
    assertTrue(attempts.isBlocked("10.0.0.1", " Admin"));
    assertFalse(attempts.isBlocked("10.0.0.2", "admin"));
    assertFalse(attempts.isBlocked("10.0.0.1", "other"));
  }

  @Test
  void recordFilters() {
    TopicRecordDto record = new TopicRecordDto().setKey(null).setValue("order-42 shipped");
    RecordFilterDto contains = new RecordFilterDto().setField(RecordFilterDto.Field.VALUE)
        .setOperator(RecordFilterDto.Operator.CONTAINS).setValue("42");
    RecordFilterDto equals = new RecordFilterDto().setField(RecordFilterDto.Field.VALUE)
        .setOperator(RecordFilterDto.Operator.EQUALS).setValue("42");
    RecordFilterDto onKey = new RecordFilterDto().setField(RecordFilterDto.Field.KEY)
        .setOperator(RecordFilterDto.Operator.CONTAINS).setValue("x");
    assertTrue(RecordFilterMatcher.matches(record, null));
    assertTrue(RecordFilterMatcher.matches(record, List.of(contains)));
    assertFalse(RecordFilterMatcher.matches(record, List.of(contains, equals)));
    assertFalse(RecordFilterMatcher.matches(record, List.of(onKey)), "a null key matches no filter");
  }

  @Test
  void credentialsBecomeSaslProperties() {
    Properties properties = new Properties();
    new ClusterCredentialsDto().setSecurityProtocol(ClusterCredentialsDto.SecurityProtocol.SASL_SSL)
        .setSaslMechanism(ClusterCredentialsDto.SaslMechanism.SCRAM_SHA_512)
        .setUsername("bob").setPassword("p\"w\\1").applyTo(properties);
    assertEquals("SASL_SSL", properties.get("security.protocol"));
    assertEquals("SCRAM-SHA-512", properties.get("sasl.mechanism"));
    assertEquals("org.apache.kafka.common.security.scram.ScramLoginModule required username=\"bob\" password=\"p\\\"w\\\\1\";",
        properties.get("sasl.jaas.config"));
    assertFalse(new ClusterCredentialsDto().setPassword("secret").toString().contains("secret"));
  }

  @Test
  void confluentMetricsDecoding() throws Exception {
    assertEquals(List.of(), ConfluentMetricsDecoder.decode(new byte[] {0x00, 0x01}, 5L));
    assertEquals(List.of(), ConfluentMetricsDecoder.decode(new byte[] {0x7F, (byte) 0xFF}, 5L));

    byte[] textGauge = MetricsTest.entry(MetricsTest.yammerName("kafka.log", "Log", "Size", ",topic=t,partition=3"),
        out -> out.writeString(2, "3.5"));
    List<MetricSample> samples = ConfluentMetricsDecoder.decode(MetricsTest.metricsMessage(-1, 0, 3, textGauge), 99L);
    assertEquals(List.of(new MetricSample("kafka.log/Log/Size", "gauge", null, "t", Map.of("partition", "3"), 99L, 3.5)),
        samples, "a client (broker -1) message at the record's time");
    byte[] notNumber = MetricsTest.entry(MetricsTest.yammerName("g", "T", "N", ""), out -> out.writeString(2, "n/a"));
    assertEquals(List.of(), ConfluentMetricsDecoder.decode(MetricsTest.metricsMessage(0, 1, 3, notNumber), null));

    byte[] measurable = MetricsTest.bytes(out -> {
      out.writeByteArray(1, MetricsTest.bytes(name -> {
        name.writeString(1, "producer-topic-metrics");
        name.writeString(2, "record-send-rate");
        name.writeByteArray(3, MetricsTest.bytes(tag -> {
          tag.writeString(1, "topic");
          tag.writeString(2, "orders");
        }));
        name.writeByteArray(3, MetricsTest.bytes(tag -> {
          tag.writeString(1, "client-id");
          tag.writeString(2, "p-1");
        }));
      }));
      out.writeDouble(2, 4.0);
    });
    assertEquals(List.of(new MetricSample("producer-topic-metrics/record-send-rate", "measurable", "0", "orders",
        Map.of("client-id", "p-1"), 7L, 4.0)), ConfluentMetricsDecoder.decode(MetricsTest.metricsMessage(0, 7, 7, measurable), 1L));
  }

  @Test
  void telemetryDecoding() {
    assertEquals(List.of(), TelemetryMetricsDecoder.decode(new byte[] {(byte) 0xFF, 0x01}, 1L));
    byte[] untimed = MetricsData.newBuilder().addResourceMetrics(ResourceMetrics.newBuilder()
        .addScopeMetrics(ScopeMetrics.newBuilder().addMetrics(Metric.newBuilder().setName("m")
            .setGauge(Gauge.newBuilder().addDataPoints(NumberDataPoint.newBuilder().setAsInt(3)))))).build().toByteArray();
    assertEquals(List.of(new MetricSample("m", "gauge", null, null, Map.of(), 42L, 3.0)),
        TelemetryMetricsDecoder.decode(untimed, 42L));
  }
}
