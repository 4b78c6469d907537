/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * reads the wire-format header (magic byte 0, then the 4-byte schema id) and fetches the writer's
 * schema.
 */
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.nio.ByteBuffer;

public abstract class AbstractKafkaSchemaSerDe {

  protected static final int HEADER_LENGTH = 5;

  protected final SchemaRegistryClient schemaRegistry;

  protected AbstractKafkaSchemaSerDe(SchemaRegistryClient schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
  }

  /** The writer's schema of a wire-format payload. */
  protected ParsedSchema writerSchema(byte[] payload) {
    if (payload.length < HEADER_LENGTH || payload[0] != 0) {
      throw new IllegalArgumentException("Unknown magic byte");
    }
    int id = ByteBuffer.wrap(payload, 1, 4).getInt();
    try {
      return schemaRegistry.getSchemaById(id);
    } catch (Exception e) {
      throw new IllegalStateException("Error retrieving schema ID " + id, e);
    }
  }
}
