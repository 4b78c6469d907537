package com.dortafen.kafkador.service.registry;

import com.dortafen.kafkador.domain.dto.SchemaRegistryConfigDto;
import com.dortafen.kafkador.domain.options.RecordDecoder;
import com.dortafen.kafkador.domain.options.RecordSerde;
import com.dortafen.kafkador.exception.InvalidRecordRequestException;
import com.dortafen.kafkador.service.ExternalServiceConnections;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufDeserializer;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.apache.avro.generic.GenericData;
import org.springframework.stereotype.Service;

/** Builds {@link RecordDecoder}s that read a cluster's Schema Registry wire format. */
@Service
@RequiredArgsConstructor
public class SchemaRegistryRecordDecoders {

  // Number of schemas each registry client caches.
  static final int SCHEMA_CACHE_SIZE = 1000;

  private final SchemaRegistryService schemaRegistryService;
  private final ExternalServiceConnections connections;

  // One client, and its schema cache, per registry URL and client settings, shared by
  // every decoder using them. Editing the settings makes a new key and so a new client.
  private final Map<String, SchemaRegistryClient> clients = new ConcurrentHashMap<>();

  /**
   * The decoder to run the records of {@code topic} on the cluster {@code clusterId}
   * through — the Schema Registry one, backed by a shared registry client. Any other serde
   * needs no registry, so that serde decodes instead.
   *
   * @param serde     how the records are encoded.
   * @param topic     the topic the records are read from.
   * @param clusterId the id of the cluster.
   */
  public RecordDecoder decoder(RecordSerde serde, String topic, String clusterId)
      throws InvalidRecordRequestException {
    // Any serde other than SCHEMA_REGISTRY is returned before the registry settings are read, so
    // those serdes work on clusters with no registry set up.
    if (serde != RecordSerde.SCHEMA_REGISTRY) {
      return serde;
    }
    final SchemaRegistryConfigDto config = schemaRegistryService.getConfig(clusterId);
    // A blank URL counts as unset, so no client is ever built or cached for it.
    if (!config.isConfigured() || config.getUrl() == null || config.getUrl().isBlank()) {
      throw new InvalidRecordRequestException(
          "Schema Registry isn't set up for this cluster. Add its URL in Settings > "
          + "Schema Registry to decode records with it."
      );
    }
    // The NUL character keeps the URL apart from the settings in the cache key.
    final String url = config.getUrl();
    final Map<String, Object> clientConfig =
        connections.schemaRegistryClientConfig(clusterId);
    // The settings are sorted so the key doesn't depend on the map's iteration order.
    final SchemaRegistryClient client = clients.computeIfAbsent(
        url + '\0' + new TreeMap<>(clientConfig),
        key -> new CachedSchemaRegistryClient(
            List.of(url),
            SCHEMA_CACHE_SIZE,
            List.of(
                new AvroSchemaProvider(),
                new ProtobufSchemaProvider(),
                new JsonSchemaProvider()
            ),
            clientConfig
        )
    );
    // Each call gets its own decoder. Only the client and its schema cache are shared between
    // decoders.
    return new WireFormatDecoder(client, url, topic);
  }

  /**
   * Reads the schema id from the record, asks the registry for that schema's type, and hands the
   * bytes to the matching deserializer. The output is text.
   */
  static final class WireFormatDecoder implements RecordDecoder {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SchemaRegistryClient client;
    private final Map<String, Object> config;
    private final String topic;

    /**
     * Each deserializer is built on first use, so a topic holding only Avro never builds the other
     * two.
     */
    private KafkaAvroDeserializer avro;
    private KafkaProtobufDeserializer<Message> protobuf;
    private KafkaJsonSchemaDeserializer<Object> jsonSchema;

    WireFormatDecoder(SchemaRegistryClient client, String url, String topic) {
      this.client = client;
      // The deserializers are given only the URL. The connection settings travel in the shared
      // client.
      this.config = Map.of("schema.registry.url", url);
      this.topic = topic;
    }

    @Override
    public String decode(byte[] data) {
      // A null value decodes to null, not to a placeholder.
      if (data == null) {
        return null;
      }
      // Bytes outside the wire format are described rather than decoded, and no schema id is read
      // from them.
      if (!RecordSerde.isWireFormat(data)) {
        return RecordSerde.notWireFormat(data);
      }
      final int id = RecordSerde.schemaId(data);
      try {
        // The schema is fetched first only to choose a deserializer. The fetch goes through the
        // shared client, so repeated ids come from its cache.
        final ParsedSchema schema = client.getSchemaById(id);
        return switch (schema.schemaType()) {
          case "AVRO" -> avroText(avro().deserialize(topic, data));
          case "PROTOBUF" ->
              JsonFormat.printer().preservingProtoFieldNames().print(protobuf().deserialize(topic, data));
          case "JSON" -> JSON.writeValueAsString(jsonSchema().deserialize(topic, data));
          default -> "<schema " + id + " is " + schema.schemaType() + ", which Kafkador can't decode>";
        };
      } catch (Exception e) {
        // Never break record listing over an unreadable record: describe it instead.
        // Registry error codes 404xx mean the registry holds no such schema.
        final RestClientException registryError = find(e, RestClientException.class);
        // Integer division groups the codes: 40403 / 100 = 404 matches. A bare 404 gives 4 and
        // does not match.
        if (registryError != null && registryError.getErrorCode() / 100 == 404) {
          return "<schema " + id + " not found in Schema Registry>";
        }
        if (registryError != null) {
          return "<Schema Registry error for schema " + id + ": " + registryError.getMessage() + ">";
        }
        // Outside the registry, the innermost cause usually names the real problem.
        return "<couldn't decode with schema " + id + ": " + rootMessage(e) + ">";
      }
    }

    /**
     * Avro can decode to several runtime types: strings are shown as they are, bytes as
     * Base64, and anything else as {@code GenericData} renders it.
     */
    static String avroText(Object value) {
      if (value == null) {
        return "null";
      }
      if (value instanceof CharSequence text) {
        return text.toString();
      }
      if (value instanceof byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
      }
      if (value instanceof ByteBuffer buffer) {
        // Only the bytes between position and limit are encoded. For example, position 2 and limit
        // 10 give 8 bytes. Reading through duplicate() leaves the buffer's own position untouched.
        final byte[] copy = new byte[buffer.remaining()];
        buffer.duplicate().get(copy);
        return Base64.getEncoder().encodeToString(copy);
      }
      return GenericData.get().toString(value);
    }

    private KafkaAvroDeserializer avro() {
      if (avro == null) {
        avro = new KafkaAvroDeserializer(client, config);
      }
      return avro;
    }

    private KafkaProtobufDeserializer<Message> protobuf() {
      if (protobuf == null) {
        protobuf = new KafkaProtobufDeserializer<>(client, config);
      }
      return protobuf;
    }

    private KafkaJsonSchemaDeserializer<Object> jsonSchema() {
      if (jsonSchema == null) {
        jsonSchema = new KafkaJsonSchemaDeserializer<>(client, config);
      }
      return jsonSchema;
    }

    /**
     * Walks the cause chain from the outermost exception inward and returns the first one of the
     * given type. It returns null when no exception in the chain has that type.
     */
    private static <T extends Throwable> T find(Throwable e, Class<T> type) {
      for (Throwable t = e; t != null; t = t.getCause()) {
        if (type.isInstance(t)) {
          return type.cast(t);
        }
      }
      return null;
    }

    private static String rootMessage(Throwable e) {
      Throwable root = e;
      // Stops at an exception that is its own cause, so such a chain cannot loop forever.
      while (root.getCause() != null && root.getCause() != root) {
        root = root.getCause();
      }
      // Some exceptions carry no message. For those, the class name is reported instead.
      return root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
    }
  }
}
