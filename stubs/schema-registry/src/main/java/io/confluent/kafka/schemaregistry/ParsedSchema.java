/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * a schema parsed from its text.
 */
package io.confluent.kafka.schemaregistry;

public interface ParsedSchema {

  /** AVRO, PROTOBUF or JSON. */
  String schemaType();

  /** The schema's text. */
  String canonicalString();
}
