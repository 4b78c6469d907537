/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * reads the bytes after the header as Avro binary with the writer's schema, into generic data.
 */
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;

public class KafkaAvroDeserializer extends AbstractKafkaSchemaSerDe {

  public KafkaAvroDeserializer(SchemaRegistryClient client, Map<String, ?> props) {
    super(client);
  }

  public Object deserialize(String topic, byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    AvroSchema schema = (AvroSchema) writerSchema(bytes);
    try {
      return new GenericDatumReader<Object>(schema.rawSchema()).read(null,
          DecoderFactory.get().binaryDecoder(bytes, HEADER_LENGTH, bytes.length - HEADER_LENGTH, null));
    } catch (IOException e) {
      throw new UncheckedIOException("Error deserializing Avro message", e);
    }
  }
}
