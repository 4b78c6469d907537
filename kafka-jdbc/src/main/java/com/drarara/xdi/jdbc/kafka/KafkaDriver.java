package com.drarara.xdi.jdbc.kafka;

/**
 * The Kafka driver, exposed under the Drarara package name.
 */
public class KafkaDriver extends com.torrimex.jdbc.kafka.KafkaDriver {


}
