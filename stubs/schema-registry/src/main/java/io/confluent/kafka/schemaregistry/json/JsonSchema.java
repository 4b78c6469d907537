/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * a JSON Schema document.
 */
package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.ParsedSchema;

public class JsonSchema implements ParsedSchema {

  public static final String TYPE = "JSON";

  private final JsonNode schema;

  public JsonSchema(String schemaString) {
    try {
      this.schema = new ObjectMapper().readTree(schemaString);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Not a JSON Schema: " + e.getOriginalMessage(), e);
    }
  }

  public JsonNode toJsonNode() {
    return schema;
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  @Override
  public String canonicalString() {
    return schema.toString();
  }
}
