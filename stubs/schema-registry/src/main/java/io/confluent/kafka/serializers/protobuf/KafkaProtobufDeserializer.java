/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * reads the message indexes after the header (zigzag varints: a count, then the indexes; a lone 0
 * is the first message), then the message as a DynamicMessage of that type.
 */
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KafkaProtobufDeserializer<T extends Message> extends AbstractKafkaSchemaSerDe {

  public KafkaProtobufDeserializer(SchemaRegistryClient client, Map<String, ?> props) {
    super(client);
  }

  @SuppressWarnings("unchecked")
  public T deserialize(String topic, byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    ProtobufSchema schema = (ProtobufSchema) writerSchema(bytes);
    try {
      CodedInputStream in = CodedInputStream.newInstance(bytes, HEADER_LENGTH, bytes.length - HEADER_LENGTH);
      int count = in.readSInt32();
      List<Integer> indexes = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        indexes.add(in.readSInt32());
      }
      if (indexes.isEmpty()) {
        indexes.add(0);
      }
      return (T) DynamicMessage.parseFrom(schema.toDescriptor(indexes), in);
    } catch (IOException e) {
      throw new UncheckedIOException("Error deserializing Protobuf message", e);
    }
  }
}
