/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * turns the text of one schema type into a ParsedSchema.
 */
package io.confluent.kafka.schemaregistry;

public interface SchemaProvider {

  String schemaType();

  ParsedSchema parseSchema(String schemaString);
}
