/*
 * A small stand-in for a Schema Registry server, for runs and tests: it keeps schemas in memory.
 * POST /subjects/{subject}/versions registers a schema ({"schema", "schemaType"}) and answers its
 * id; GET /schemas/ids/{id} serves it; an unknown id answers 404 with error_code 40403. Started with
 * a user:password, it requires that basic authentication on every call.
 */
package com.dortafen.schemaregistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SchemaRegistryServer implements AutoCloseable {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final HttpServer server;
  private final String requiredAuthorization;
  /** Schemas by id - 1, each {"schema", "schemaType"}. */
  private final List<ObjectNode> schemas = new ArrayList<>();

  /**
   * Starts on localhost at the port (0 for any free one). With userInfo (user:password), calls
   * without that basic authentication are refused with 401.
   */
  public SchemaRegistryServer(int port, String userInfo) throws IOException {
    this.requiredAuthorization = userInfo == null ? null
        : "Basic " + Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (requiredAuthorization != null
          && !requiredAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        answer(exchange, 401, error(401, "Unauthorized"));
        return;
      }
      String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
      String method = exchange.getRequestMethod();
      if ("POST".equals(method) && path.length == 3 && path[0].equals("subjects") && path[2].equals("versions")) {
        answer(exchange, 200, JSON.createObjectNode().put("id", register(JSON.readTree(exchange.getRequestBody()))));
      } else if ("GET".equals(method) && path.length == 3 && path[0].equals("schemas") && path[1].equals("ids")) {
        ObjectNode schema = lookup(path[2]);
        answer(exchange, schema == null ? 404 : 200, schema == null ? error(40403, "Schema not found") : schema);
      } else {
        answer(exchange, 404, error(404, "HTTP 404 Not Found"));
      }
    }
  }

  private synchronized int register(JsonNode request) {
    ObjectNode schema = JSON.createObjectNode().put("schema", request.path("schema").asText());
    String type = request.path("schemaType").asText("AVRO");
    if (!type.equals("AVRO")) {
      schema.put("schemaType", type);
    }
    int existing = schemas.indexOf(schema);
    if (existing >= 0) {
      return existing + 1;
    }
    schemas.add(schema);
    return schemas.size();
  }

  private synchronized ObjectNode lookup(String id) {
    try {
      int index = Integer.parseInt(id) - 1;
      return index >= 0 && index < schemas.size() ? schemas.get(index) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static ObjectNode error(int code, String message) {
    return JSON.createObjectNode().put("error_code", code).put("message", message);
  }

  private static void answer(HttpExchange exchange, int status, JsonNode body) throws IOException {
    byte[] bytes = JSON.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/vnd.schemaregistry.v1+json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Arguments: [port, default 8081] [user:password]. */
  public static void main(String[] args) throws IOException {
    SchemaRegistryServer server = new SchemaRegistryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
        args.length > 1 ? args[1] : null);
    System.out.println("Schema Registry stand-in listening on " + server.url());
  }
}
