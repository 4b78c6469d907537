package com.dortafen.kafkador.util.metrics;

import java.util.Map;

/**
 * One value of one metric read from a metrics topic.
 *
 * @param broker the reporting broker's id, or null for client metrics
 * @param topic the topic the value is about, or null
 * @param timestamp epoch milliseconds
 */
public record MetricSample(String name, String kind, String broker, String topic, Map<String, String> labels,
                           long timestamp, double value) {
}
