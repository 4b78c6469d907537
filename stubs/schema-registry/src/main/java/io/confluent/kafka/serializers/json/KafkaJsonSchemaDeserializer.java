/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * reads the JSON after the header with Jackson.
 */
package io.confluent.kafka.serializers.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class KafkaJsonSchemaDeserializer<T> extends AbstractKafkaSchemaSerDe {

  private static final ObjectMapper JSON = new ObjectMapper();

  public KafkaJsonSchemaDeserializer(SchemaRegistryClient client, Map<String, ?> props) {
    super(client);
  }

  @SuppressWarnings("unchecked")
  public T deserialize(String topic, byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    writerSchema(bytes);
    try {
      return (T) JSON.readValue(bytes, HEADER_LENGTH, bytes.length - HEADER_LENGTH, Object.class);
    } catch (IOException e) {
      throw new UncheckedIOException("Error deserializing JSON message", e);
    }
  }
}
