/*
 * Checks how metrics are read from the two metrics topics: the telemetry topic carries
 * OpenTelemetry MetricsData, the other a framed protobuf message that the helpers here encode
 * field by field. The first test writes one record of each kind plus one undecodable record, then
 * asks for a broker's and a topic's series and checks values, per-source counts and when a cached
 * scan is reused. The second test calls both decoders directly to show which entries they keep and
 * which timestamp and broker they assign.
 */
package com.dortafen.kafkador;

import static org.junit.jupiter.api.Assertions.*;

import com.dortafen.kafkador.domain.dto.EntityMetricsDto;
import com.dortafen.kafkador.service.ConfluentMetricsService;
import com.dortafen.kafkador.service.ConfluentMetricsService.Scope;
import com.dortafen.kafkador.util.metrics.ConfluentMetricsDecoder;
import com.dortafen.kafkador.util.metrics.MetricSample;
import com.dortafen.kafkador.util.metrics.TelemetryMetricsDecoder;
import com.google.protobuf.CodedOutputStream;

import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Gauge;
import io.opentelemetry.proto.metrics.v1.Histogram;
import io.opentelemetry.proto.metrics.v1.HistogramDataPoint;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;
import io.opentelemetry.proto.metrics.v1.Sum;
import io.opentelemetry.proto.resource.v1.Resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Broker and topic metrics read from both metrics topics of the connected cluster. */
class MetricsTest extends KafkaContextTest {

  @Autowired
  ConfluentMetricsService metrics;

  @Test
  void readsBrokerAndTopicSeriesFromBothTopics() throws Exception {
    connectedSession();
    // Before the topics exist both sources report missing without an error.
    EntityMetricsDto missing = metrics.getMetrics(Scope.BROKER, "1", true);
    assertEquals(2, missing.getSources().size());
    missing.getSources().forEach(source -> {
      assertFalse(source.isExists());
      assertNull(source.getError());
    });

    createTopic(ConfluentMetricsService.TELEMETRY_TOPIC, 1);
    createTopic(ConfluentMetricsService.METRICS_TOPIC, 1);
    long now = System.currentTimeMillis();
    try (var producer = new KafkaProducer<>(plainProperties(), new ByteArraySerializer(), new ByteArraySerializer())) {
      producer.send(new ProducerRecord<>(ConfluentMetricsService.TELEMETRY_TOPIC, telemetry(now))).get();
      // Broker 1 reports a leader count of 7 in entry field 3; broker 2 below reports 12.5
      // messages in for topic orders in entry field 4.
      producer.send(new ProducerRecord<>(ConfluentMetricsService.METRICS_TOPIC, metricsMessage(1, now, 3,
          entry(yammerName("kafka.server", "ReplicaManager", "LeaderCount", ""), out -> out.writeInt64(3, 7))))).get();
      producer.send(new ProducerRecord<>(ConfluentMetricsService.METRICS_TOPIC, metricsMessage(2, now, 4,
          entry(yammerName("kafka.server", "BrokerTopicMetrics", "MessagesInPerSec", ",topic=orders"),
              out -> out.writeDouble(3, 12.5))))).get();
      // Bytes in neither format count as scanned and undecoded, not as a failure.
      producer.send(new ProducerRecord<>(ConfluentMetricsService.METRICS_TOPIC, "neither format".getBytes())).get();
    }

    EntityMetricsDto broker = metrics.getMetrics(Scope.BROKER, "1", true);
    // Latency is the histogram's sum over count, 10 / 4 = 2.5. The partition size sample also
    // comes from broker 1 but carries a topic; it is left out here and shows up in topic scope
    // below.
    assertEquals(Map.of(
            "io.confluent.kafka.server/cpu", 0.25,
            "io.confluent.kafka.server/request/latency", 2.5,
            "kafka.server/ReplicaManager/LeaderCount", 7.0),
        latest(broker));
    broker.getSeries().forEach(series -> {
      assertEquals("1", series.getBroker());
      assertEquals(1, series.getPoints().size());
      // Telemetry times are nanoseconds and come back as the millisecond now; the other topic's
      // timestamp field already holds milliseconds.
      assertEquals(now, series.getLatestTimestamp());
    });
    EntityMetricsDto.Source telemetry = broker.getSources().get(0);
    // Telemetry source: one record scanned, none undecoded, two samples matched (cpu and latency).
    assertEquals(List.of(1, 0, 2), List.of(telemetry.getScannedRecords(), telemetry.getUndecodedRecords(), telemetry.getMatchedSamples()));
    EntityMetricsDto.Source confluent = broker.getSources().get(1);
    // Other topic: three records, the unreadable one undecoded, and only broker 1's leader count
    // matched.
    assertEquals(List.of(3, 1, 1), List.of(confluent.getScannedRecords(), confluent.getUndecodedRecords(), confluent.getMatchedSamples()));

    EntityMetricsDto topic = metrics.getMetrics(Scope.TOPIC, "orders", false);
    assertEquals(broker.getReadAt(), topic.getReadAt(), "a call within 30 s reuses the scan");
    assertEquals(Map.of("io.confluent.kafka.server/partition/size", 2048.0,
        "kafka.server/BrokerTopicMetrics/MessagesInPerSec", 12.5), latest(topic));
    // Series come ordered by broker, the telemetry one from broker 1 before the metrics record
    // from broker 2.
    assertEquals(List.of("1", "2"), topic.getSeries().stream().map(EntityMetricsDto.Series::getBroker).toList());
    // The topic attribute becomes the series' topic, leaving only the partition as a label.
    assertEquals(Map.of("partition", "0"), topic.getSeries().get(0).getLabels());
    // Passing true reads the topics again instead of reusing the cached scan, so the read time
    // changes.
    assertNotEquals(broker.getReadAt(), metrics.getMetrics(Scope.TOPIC, "orders", true).getReadAt());
  }

  @Test
  void decodersSkipOnlyWhatTheyCannotRead() throws Exception {
    byte[] version = entry(yammerName("kafka.server", "app-info", "Version", ""), out -> out.writeString(2, "4.1.1"));
    // Topic and partition come from the tags appended to the name string.
    byte[] size = entry(yammerName("kafka.log", "Log", "Size", ",topic=t,partition=3"), out -> out.writeInt64(3, 4096));
    // A string gauge that parses as a number, here 3.5, is kept.
    byte[] text = entry(yammerName("kafka.log", "Log", "Offset", ""), out -> out.writeString(2, "3.5"));
    // Broker -1 gives no broker, and with message timestamp 0 each sample takes 99, the time
    // passed to decode.
    assertEquals(List.of(new MetricSample("kafka.log/Log/Size", "gauge", null, "t", Map.of("partition", "3"), 99L, 4096.0),
            new MetricSample("kafka.log/Log/Offset", "gauge", null, null, Map.of(), 99L, 3.5)),
        ConfluentMetricsDecoder.decode(metricsMessage(-1, 0, 3, version, size, text), 99L),
        "a client's message (broker -1) at the record's time, without the gauge that is no number");

    // A measurable entry: a name with group, name and one topic tag, then a double value in field
    // 2.
    byte[] measurable = bytes(out -> {
      out.writeByteArray(1, bytes(name -> {
        name.writeString(1, "producer-topic-metrics");
        name.writeString(2, "record-send-rate");
        name.writeByteArray(3, bytes(tag -> {
          tag.writeString(1, "topic");
          tag.writeString(2, "orders");
        }));
      }));
      out.writeDouble(2, 4.0);
    });
    // Broker 0 is never written yet decodes as broker "0"; the message timestamp 7 wins over the
    // passed time 1; the topic tag becomes the topic and leaves no labels.
    assertEquals(List.of(new MetricSample("producer-topic-metrics/record-send-rate", "measurable", "0", "orders",
        Map.of(), 7L, 4.0)), ConfluentMetricsDecoder.decode(metricsMessage(0, 7, 7, measurable), 1L));

    byte[] untimed = MetricsData.newBuilder().addResourceMetrics(ResourceMetrics.newBuilder()
        .addScopeMetrics(ScopeMetrics.newBuilder().addMetrics(Metric.newBuilder().setName("m")
            .setGauge(Gauge.newBuilder().addDataPoints(NumberDataPoint.newBuilder().setAsInt(3)))))).build().toByteArray();
    // A data point without a time takes the passed 42, the integer 3 becomes 3.0, and with no
    // resource attributes there is no broker.
    assertEquals(List.of(new MetricSample("m", "gauge", null, null, Map.of(), 42L, 3.0)),
        TelemetryMetricsDecoder.decode(untimed, 42L));
  }

  static Map<String, Double> latest(EntityMetricsDto result) {
    // toMap throws on a repeated name, so each series name must be unique in the result.
    return result.getSeries().stream()
        .collect(java.util.stream.Collectors.toMap(EntityMetricsDto.Series::getName, EntityMetricsDto.Series::getLatest));
  }

  static byte[] telemetry(long millis) {
    // Milliseconds to nanoseconds: 1,000 ms becomes 1,000,000,000 ns.
    long nanos = millis * 1_000_000;
    KeyValue topic = KeyValue.newBuilder().setKey("topic").setValue(AnyValue.newBuilder().setStringValue("orders")).build();
    KeyValue partition = KeyValue.newBuilder().setKey("partition").setValue(AnyValue.newBuilder().setStringValue("0")).build();
    // The resource's kafka.broker.id attribute names the broker for every metric below.
    return MetricsData.newBuilder().addResourceMetrics(ResourceMetrics.newBuilder()
        .setResource(Resource.newBuilder().addAttributes(KeyValue.newBuilder().setKey("kafka.broker.id")
            .setValue(AnyValue.newBuilder().setStringValue("1"))))
        .addScopeMetrics(ScopeMetrics.newBuilder()
            .addMetrics(Metric.newBuilder().setName("io.confluent.kafka.server/cpu").setGauge(Gauge.newBuilder()
                .addDataPoints(NumberDataPoint.newBuilder().setTimeUnixNano(nanos).setAsDouble(0.25))))
            .addMetrics(Metric.newBuilder().setName("io.confluent.kafka.server/partition/size").setSum(Sum.newBuilder()
                .addDataPoints(NumberDataPoint.newBuilder().setTimeUnixNano(nanos).setAsInt(2048)
                    .addAttributes(topic).addAttributes(partition))))
            .addMetrics(Metric.newBuilder().setName("io.confluent.kafka.server/request/latency").setHistogram(Histogram.newBuilder()
                .addDataPoints(HistogramDataPoint.newBuilder().setTimeUnixNano(nanos).setCount(4).setSum(10))))))
        .build().toByteArray();
  }

  /**
   * Like a Consumer of CodedOutputStream, but allowed to throw IOException.
   */
  interface Fields {
    void write(CodedOutputStream out) throws IOException;
  }

  static byte[] bytes(Fields fields) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CodedOutputStream out = CodedOutputStream.newInstance(bytes);
    fields.write(out);
    // CodedOutputStream buffers its writes; without the flush the array can come back short or
    // empty.
    out.flush();
    return bytes.toByteArray();
  }

  /**
   * Name fields in protobuf order: group 1, name 2, type 3, and field 5 the
   * group:type=...,name=... string with extra tags appended, such as ",topic=orders".
   */
  static byte[] yammerName(String group, String type, String name, String more) throws IOException {
    return bytes(out -> {
      out.writeString(1, group);
      out.writeString(2, name);
      out.writeString(3, type);
      out.writeString(5, group + ":type=" + type + ",name=" + name + more);
    });
  }

  /**
   * The name goes in field 1; the value writer picks the field, 2 for text or 3 for a number in
   * these tests.
   */
  static byte[] entry(byte[] name, Fields value) throws IOException {
    return bytes(out -> {
      out.writeByteArray(1, name);
      value.write(out);
    });
  }

  /** The magic byte, then a proto3 MetricsMessage of one broker holding entries of one kind. */
  static byte[] metricsMessage(int brokerId, long timestamp, int entryField, byte[]... entries) throws IOException {
    byte[] message = bytes(out -> {
      out.writeEnum(1, 1);
      out.writeInt64(2, timestamp);
      for (byte[] entry : entries) {
        out.writeByteArray(entryField, entry);
      }
      out.writeString(8, "cluster-1");
      // Zero is left out, which a proto3 reader sees the same as 0.
      if (brokerId != 0) {
        out.writeInt32(9, brokerId);
      }
    });
    byte[] framed = new byte[message.length + 1];
    // One byte longer than the message: the magic byte first, then the message copied from index
    // 1.
    framed[0] = 0x7F;
    System.arraycopy(message, 0, framed, 1, message.length);
    return framed;
  }
}
