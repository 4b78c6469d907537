/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * an Avro schema.
 */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.avro.Schema;

public class AvroSchema implements ParsedSchema {

  public static final String TYPE = "AVRO";

  private final Schema schema;

  public AvroSchema(String schemaString) {
    this.schema = new Schema.Parser().parse(schemaString);
  }

  public Schema rawSchema() {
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
