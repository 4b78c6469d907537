/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * parses .proto schema text.
 */
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class ProtobufSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return ProtobufSchema.TYPE;
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    return new ProtobufSchema(schemaString);
  }
}
