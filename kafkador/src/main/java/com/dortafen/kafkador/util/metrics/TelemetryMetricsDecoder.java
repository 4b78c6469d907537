/*
 * Parses a record value as one OpenTelemetry MetricsData and flattens it, resource by resource,
 * scope by scope and metric by metric, into one MetricSample per data point. The broker id comes
 * from the resource attribute kafka.broker.id, and the topic from each point's own topic
 * attribute. add picks the value by metric kind. sample builds labels and the timestamp. Any parse
 * or runtime failure gives an empty list.
 */
package com.dortafen.kafkador.util.metrics;

import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.HistogramDataPoint;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;
import io.opentelemetry.proto.metrics.v1.SummaryDataPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the records of _confluent-telemetry-metrics: each value is one OpenTelemetry MetricsData.
 * Gauges and sums give one sample per data point; histograms and summaries their mean (or their
 * count while they have none).
 */
public final class TelemetryMetricsDecoder {

  static final String BROKER_ATTRIBUTE = "kafka.broker.id";
  static final String TOPIC_ATTRIBUTE = "topic";

  private TelemetryMetricsDecoder() {
  }

  /** The samples of one record value; empty for bytes that aren't OTLP metrics. */
  public static List<MetricSample> decode(byte[] value, Long recordTimestamp) {
    // Samples collect here across all resources, and are returned only if the whole value decodes.
    var samples = new ArrayList<MetricSample>();
    try {
      // A null value fails here and, like malformed bytes, ends in an empty list.
      var data = MetricsData.parseFrom(value);
      for (ResourceMetrics resource : data.getResourceMetricsList()) {
        // The broker stays null when the resource lacks the attribute; non-string values go
        // through text(), so an int 3 becomes "3".
        String broker = attributes(resource.getResource().getAttributesList()).get(BROKER_ATTRIBUTE);
        for (ScopeMetrics scope : resource.getScopeMetricsList()) {
          for (Metric metric : scope.getMetricsList()) {
            add(samples, metric, broker, recordTimestamp);
          }
        }
      }
    } catch (Exception e) {
      return List.of();
    }
    return samples;
  }

  private static void add(List<MetricSample> samples, Metric metric, String broker, Long recordTimestamp) {
    switch (metric.getDataCase()) {
      case GAUGE -> metric.getGauge().getDataPointsList().forEach(point ->
          samples.add(sample(metric, "gauge", broker, point.getAttributesList(), point.getTimeUnixNano(),
              recordTimestamp, number(point))));
      case SUM -> metric.getSum().getDataPointsList().forEach(point ->
          samples.add(sample(metric, "sum", broker, point.getAttributesList(), point.getTimeUnixNano(),
              recordTimestamp, number(point))));
      // Histogram and summary points keep a single value: their mean, computed from sum and count.
      case HISTOGRAM -> metric.getHistogram().getDataPointsList().forEach((HistogramDataPoint point) ->
          samples.add(sample(metric, "histogram", broker, point.getAttributesList(), point.getTimeUnixNano(),
              recordTimestamp, mean(point.getSum(), point.getCount()))));
      case SUMMARY -> metric.getSummary().getDataPointsList().forEach((SummaryDataPoint point) ->
          samples.add(sample(metric, "summary", broker, point.getAttributesList(), point.getTimeUnixNano(),
              recordTimestamp, mean(point.getSum(), point.getCount()))));
      // Other kinds, such as exponential histograms or metrics with no data set, produce no
      // samples.
      default -> {
      }
    }
  }

  private static MetricSample sample(Metric metric, String kind, String broker, List<KeyValue> attributes,
      long timeUnixNano, Long recordTimestamp, double value) {
    var labels = attributes(attributes);
    // The topic attribute is removed from the labels and kept as its own field, null when absent.
    var topic = labels.remove(TOPIC_ATTRIBUTE);
    // Nanoseconds become milliseconds by integer division, so 1_500_000_000 ns gives 1500. A zero
    // time falls back to the record timestamp, then to 0.
    long timestamp = timeUnixNano > 0 ? timeUnixNano / 1_000_000
        : recordTimestamp == null ? 0 : recordTimestamp;
    return new MetricSample(metric.getName(), kind, broker, topic, labels, timestamp, value);
  }

  private static double number(NumberDataPoint point) {
    // Integer points are widened to double, so integers beyond 2^53 lose precision.
    return point.getValueCase() == NumberDataPoint.ValueCase.AS_INT ? point.getAsInt() : point.getAsDouble();
  }

  private static double mean(double sum, long count) {
    // With a count of 0 the result is 0 instead of a division by zero; a sum of 10 over a count of
    // 4 gives 2.5.
    return count > 0 ? sum / count : count;
  }

  private static Map<String, String> attributes(List<KeyValue> attributes) {
    var map = new LinkedHashMap<String, String>();
    // A repeated key keeps the later value, at the position where the key first appeared.
    attributes.forEach(attribute -> map.put(attribute.getKey(), text(attribute.getValue())));
    return map;
  }

  private static String text(AnyValue value) {
    return switch (value.getValueCase()) {
      case STRING_VALUE -> value.getStringValue();
      case INT_VALUE -> String.valueOf(value.getIntValue());
      case DOUBLE_VALUE -> String.valueOf(value.getDoubleValue());
      case BOOL_VALUE -> String.valueOf(value.getBoolValue());
      // Other value types, such as arrays, key-value lists and bytes, are rendered as protobuf's
      // text form, trimmed.
      default -> value.toString().trim();
    };
  }
}
