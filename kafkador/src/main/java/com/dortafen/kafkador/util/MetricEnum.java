package com.dortafen.kafkador.util;

/**
 * Enum describing different metric of a Kafka cluster.
 */
public enum MetricEnum {
  /**
   * Number of brokers currently running in a cluster.
   */
  NUMBER_OF_BROKERS,
  /**
   * Size of a broker.
   */
  SIZE_OF_BROKER
}
