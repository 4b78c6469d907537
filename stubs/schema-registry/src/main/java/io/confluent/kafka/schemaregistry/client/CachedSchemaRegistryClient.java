/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * fetches schemas by id over the registry's REST API (GET {url}/schemas/ids/{id}), caches them by
 * id, and authenticates with the basic or bearer settings and the PEM CA certificates of its config.
 */
package io.confluent.kafka.schemaregistry.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CachedSchemaRegistryClient implements SchemaRegistryClient {

  private static final Duration TIMEOUT = Duration.ofSeconds(10);
  private static final ObjectMapper JSON = new ObjectMapper();

  private final List<String> baseUrls;
  private final Map<String, SchemaProvider> providers = new HashMap<>();
  private final Map<Integer, ParsedSchema> schemas;
  private final String authorization;
  private final HttpClient http;

  public CachedSchemaRegistryClient(List<String> baseUrls, int cacheCapacity, List<SchemaProvider> providers,
      Map<String, ?> originals) {
    this.baseUrls = List.copyOf(baseUrls);
    providers.forEach(provider -> this.providers.put(provider.schemaType(), provider));
    this.schemas = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Integer, ParsedSchema> eldest) {
        return size() > cacheCapacity;
      }
    });
    this.authorization = authorization(originals);
    HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(TIMEOUT);
    Object certificates = originals.get("schema.registry.ssl.truststore.certificates");
    // Only an inline PEM truststore is read. The Schema Registry client can also load a truststore
    // from schema.registry.ssl.truststore.location and use a client keystore, but this stub
    // ignores those settings, and the HttpClient keeps the JVM's default trust.
    if ("PEM".equals(originals.get("schema.registry.ssl.truststore.type")) && certificates != null) {
      builder.sslContext(sslContext(certificates.toString()));
    }
    this.http = builder.build();
  }

  @Override
  public ParsedSchema getSchemaById(int id) throws IOException, RestClientException {
    ParsedSchema cached = schemas.get(id);
    if (cached != null) {
      return cached;
    }
    IOException failure = null;
    for (String url : baseUrls) {
      try {
        ParsedSchema schema = fetch(url.replaceAll("/+$", "") + "/schemas/ids/" + id);
        schemas.put(id, schema);
        return schema;
      } catch (IOException e) {
        failure = e;
      }
    }
    throw failure == null ? new IOException("No Schema Registry URL") : failure;
  }

  private ParsedSchema fetch(String url) throws IOException, RestClientException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
        .header("Accept", "application/json").GET();
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    HttpResponse<String> response;
    try {
      response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while calling " + url, e);
    }
    JsonNode body = response.body().isBlank() ? JSON.createObjectNode() : JSON.readTree(response.body());
    if (response.statusCode() != 200) {
      throw new RestClientException(body.path("message").asText("HTTP " + response.statusCode()),
          response.statusCode(), body.path("error_code").asInt(response.statusCode()));
    }
    String type = body.path("schemaType").asText("AVRO");
    SchemaProvider provider = providers.get(type);
    if (provider == null) {
      throw new IOException("No provider for schema type " + type);
    }
    return provider.parseSchema(body.path("schema").asText());
  }

  /**
   * Only the USER_INFO basic source and the STATIC_TOKEN bearer source produce a header here. The
   * Schema Registry client accepts other credential sources too, such as user info embedded in the
   * URL, but with those this stub sends no Authorization header.
   */
  private static String authorization(Map<String, ?> config) {
    if ("USER_INFO".equals(config.get("basic.auth.credentials.source")) && config.get("basic.auth.user.info") != null) {
      return "Basic " + Base64.getEncoder().encodeToString(
          config.get("basic.auth.user.info").toString().getBytes(StandardCharsets.UTF_8));
    }
    if ("STATIC_TOKEN".equals(config.get("bearer.auth.credentials.source")) && config.get("bearer.auth.token") != null) {
      return "Bearer " + config.get("bearer.auth.token");
    }
    return null;
  }

  private static SSLContext sslContext(String pem) {
    try {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);
      int i = 0;
      for (Certificate certificate : CertificateFactory.getInstance("X.509")
          .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
        trustStore.setCertificateEntry("ca-" + i++, certificate);
      }
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(trustStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trust.getTrustManagers(), null);
      return context;
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalArgumentException("The Schema Registry CA certificates can't be used: " + e.getMessage(), e);
    }
  }
}
