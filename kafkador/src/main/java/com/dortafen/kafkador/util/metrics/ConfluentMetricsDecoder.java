/*
 * Decodes records of the Confluent metrics topic by reading raw protobuf wire format, with no
 * generated message classes. decode checks the leading magic byte, splits the rest into fields by
 * number with fields(), and takes the timestamp and broker id. Each entry of the five metric
 * fields then goes through sample(), which picks the value field for its kind and builds the
 * metric name and labels. Any decoding failure makes the whole record yield no samples.
 */
package com.dortafen.kafkador.util.metrics;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the records of _confluent-metrics: the magic byte 0x7F, then one protobuf MetricsMessage,
 * read by field number. Gauges give their value, meters their one-minute rate, histograms and
 * timers their mean, Kafka measurables their value.
 */
public final class ConfluentMetricsDecoder {

  /**
   * The first byte a record must carry; the protobuf message starts after it.
   */
  static final byte MAGIC = 0x7F;

  // MetricsMessage fields
  static final int TIMESTAMP = 2;
  /**
   * Each of these five fields holds embedded messages, one per metric, and may repeat.
   */
  static final int YAMMER_GAUGE = 3;
  static final int YAMMER_METER = 4;
  static final int YAMMER_HISTOGRAM = 5;
  static final int YAMMER_TIMER = 6;
  static final int KAFKA_MEASURABLE = 7;
  static final int BROKER_ID = 9;

  private ConfluentMetricsDecoder() {
  }

  /** The samples of one record value; empty for bytes that aren't in this format. */
  public static List<MetricSample> decode(byte[] value, Long recordTimestamp) {
    // A value of fewer than two bytes has nothing after the magic byte, so it is treated as
    // foreign.
    if (value == null || value.length < 2 || value[0] != MAGIC) {
      return List.of();
    }
    try {
      // Copies everything after the magic byte for parsing.
      var message = fields(ByteString.copyFrom(value, 1, value.length - 1));
      long sent = (Long) last(message, TIMESTAMP, 0L);
      // Uses the message's own timestamp when positive, otherwise the record's, otherwise 0; for
      // example, 0 with a null record timestamp gives 0.
      long timestamp = sent > 0 ? sent : recordTimestamp == null ? 0 : recordTimestamp;
      // proto3 leaves a brokerId of 0 off the wire; clients write -1.
      int brokerId = ((Long) last(message, BROKER_ID, 0L)).intValue();
      // A negative id marks client metrics and becomes null; an absent field defaults to 0 and so
      // reads as broker "0".
      String broker = brokerId >= 0 ? String.valueOf(brokerId) : null;
      var samples = new ArrayList<MetricSample>();
      // Walking the kinds in this fixed order groups the output: all gauges first, then meters,
      // histograms, timers and measurables.
      for (var entry : List.of(YAMMER_GAUGE, YAMMER_METER, YAMMER_HISTOGRAM, YAMMER_TIMER, KAFKA_MEASURABLE)) {
        for (Object bytes : message.getOrDefault(entry, List.of())) {
          // sample returns null for a gauge without a readable value; such entries are dropped.
          var sample = sample(entry, fields((ByteString) bytes), broker, timestamp);
          if (sample != null) {
            samples.add(sample);
          }
        }
      }
      return samples;
    } catch (IOException | RuntimeException e) {
      return List.of();
    }
  }

  private static MetricSample sample(int entry, Map<Integer, List<Object>> fields, String broker, long timestamp)
      throws IOException {
    // Field 1 of each metric is its nested name message; when absent, the empty bytes give an
    // empty field map.
    var name = fields((ByteString) last(fields, 1, ByteString.EMPTY));
    Double value;
    String kind;
    switch (entry) {
      case YAMMER_GAUGE -> {
        kind = "gauge";
        // A gauge prefers field 3 as an integer, then field 4 as the bits of a double, then field
        // 2 as text. Text that doesn't parse gives null, and the sample is dropped.
        value = fields.containsKey(3) ? Double.valueOf((Long) last(fields, 3, 0L))
            : fields.containsKey(4) ? doubleOf(fields, 4) : parse(string(fields, 2));
      }
      case YAMMER_METER -> {
        kind = "meter";
        // doubleOf falls back to 0 bits for an absent field, so meters, histograms, timers and
        // measurables always get a value, 0.0 when the field is missing.
        value = doubleOf(fields, 3);
      }
      case YAMMER_HISTOGRAM -> {
        kind = "histogram";
        value = doubleOf(fields, 5);
      }
      case YAMMER_TIMER -> {
        kind = "timer";
        value = doubleOf(fields, 5);
      }
      default -> {
        kind = "measurable";
        value = doubleOf(fields, 2);
      }
    }
    if (value == null) {
      return null;
    }
    Map<String, String> labels = new LinkedHashMap<>();
    String metric;
    if (entry == KAFKA_MEASURABLE) {
      // Measurable names join name fields 1 and 2 with "/"; each repeated field 3 is a pair whose
      // fields 1 and 2 become a label key and value.
      metric = string(name, 1) + "/" + string(name, 2);
      for (Object tag : name.getOrDefault(3, List.of())) {
        var pair = fields((ByteString) tag);
        labels.put(string(pair, 1), string(pair, 2));
      }
    } else {
      // Yammer names join name fields 1, 3 and 2 in that order. Labels come from the MBean name in
      // field 5, without type and name. For example, "kafka.server:type=X,name=Y,topic=t" leaves
      // only topic=t.
      metric = string(name, 1) + "/" + string(name, 3) + "/" + string(name, 2);
      labels.putAll(mbeanProperties(string(name, 5)));
      labels.remove("type");
      labels.remove("name");
    }
    // The topic label moves to its own sample field and is null when there is none.
    String topic = labels.remove("topic");
    return new MetricSample(metric, kind, broker, topic, labels, timestamp, value);
  }

  /** The key=value properties of an MBean name such as kafka.server:type=X,name=Y,topic=t. */
  static Map<String, String> mbeanProperties(String mbeanName) {
    var properties = new LinkedHashMap<String, String>();
    // Without a colon there is no property list, so the result is empty.
    int colon = mbeanName.indexOf(':');
    if (colon < 0) {
      return properties;
    }
    // Splits on every comma and on the first '=' of each part, so a value may contain '=' but not
    // a comma. Parts with no key, such as "=2" or "b", are skipped; "d:a=1,b,=2" gives {a=1}.
    for (String property : mbeanName.substring(colon + 1).split(",")) {
      int equals = property.indexOf('=');
      if (equals > 0) {
        properties.put(property.substring(0, equals), property.substring(equals + 1));
      }
    }
    return properties;
  }

  /**
   * Every field of a message by number: varints and fixed64 values as Long, fixed32 as Integer,
   * length-delimited ones as ByteString.
   */
  static Map<Integer, List<Object>> fields(ByteString bytes) throws IOException {
    var fields = new HashMap<Integer, List<Object>>();
    CodedInputStream in = bytes.newCodedInput();
    // readTag returns 0 at the end of the input, which ends the loop.
    for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
      Object value = switch (WireFormat.getTagWireType(tag)) {
        case WireFormat.WIRETYPE_VARINT -> in.readInt64();
        // Fixed64 values are kept as their raw Long bits, which doubleOf turns back into a double.
        case WireFormat.WIRETYPE_FIXED64 -> in.readFixed64();
        case WireFormat.WIRETYPE_FIXED32 -> in.readFixed32();
        case WireFormat.WIRETYPE_LENGTH_DELIMITED -> in.readBytes();
        // Group wire types are rejected, which makes decode return an empty list.
        default -> throw new IOException("Unexpected wire type in tag " + tag);
      };
      // Repeated occurrences of a field number are kept in wire order.
      fields.computeIfAbsent(WireFormat.getTagFieldNumber(tag), n -> new ArrayList<>()).add(value);
    }
    return fields;
  }

  private static Object last(Map<Integer, List<Object>> fields, int number, Object absent) {
    var values = fields.get(number);
    // The last occurrence wins, the rule protobuf applies when a singular field appears more than
    // once.
    return values == null ? absent : values.get(values.size() - 1);
  }

  private static Double doubleOf(Map<Integer, List<Object>> fields, int number) {
    // Reinterprets the 64 stored bits as a double; an absent field gives 0.0.
    return Double.longBitsToDouble((Long) last(fields, number, 0L));
  }

  private static String string(Map<Integer, List<Object>> fields, int number) {
    return ((ByteString) last(fields, number, ByteString.EMPTY)).toStringUtf8();
  }

  private static Double parse(String text) {
    try {
      // Surrounding whitespace is trimmed first; text that isn't a number gives null instead of an
      // exception.
      return Double.parseDouble(text.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
