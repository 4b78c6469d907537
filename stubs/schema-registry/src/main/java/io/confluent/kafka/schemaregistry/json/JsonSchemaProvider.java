/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * parses JSON Schema text.
 */
package io.confluent.kafka.schemaregistry.json;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class JsonSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return JsonSchema.TYPE;
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    return new JsonSchema(schemaString);
  }
}
