/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * parses Avro schema text.
 */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class AvroSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return AvroSchema.TYPE;
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    return new AvroSchema(schemaString);
  }
}
