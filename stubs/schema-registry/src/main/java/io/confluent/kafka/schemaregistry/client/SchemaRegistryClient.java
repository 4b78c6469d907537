/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * looks schemas up in a Schema Registry.
 */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;

public interface SchemaRegistryClient {

  ParsedSchema getSchemaById(int id) throws IOException, RestClientException;
}
