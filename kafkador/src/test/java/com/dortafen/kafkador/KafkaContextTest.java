/*
 * Base for the Kafka tests: every subclass runs in one Spring Boot context on a random port, with
 * a temporary data folder and three configured connections whose ports come from the test brokers.
 * Helpers sign a browser in over HTTP, bind a fresh session to the test thread and connect it to
 * "local", and create topics straight on the plaintext broker with the Kafka admin client. A
 * thread-bound session lives until the end of each test, when it is cleared.
 */
package com.dortafen.kafkador;

import com.dortafen.kafkador.domain.dto.ConnectionDto;
import com.dortafen.kafkador.service.ConnectionService;
import com.dortafen.kafkador.support.Browser;
import com.dortafen.kafkador.support.TestBrokers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * One Kafkador context shared by the Kafka tests: its admin is preset, and kafkador.connections
 * names the in-process brokers: "local" (plaintext) and "sasl" (SASL/PLAIN), and "offline", where
 * nothing listens.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "kafkador.setup.username=kafkador_db", "kafkador.setup.password=dbpassword1",
    "kafkador.access.mode=database", "kafkador.access.admin-username=admin",
    "kafkador.access.admin-password=adminpass1"})
abstract class KafkaContextTest {

  // Created once when the class loads, so every test class shares this one data folder.
  static final Path DATA = temporaryFolder();

  @DynamicPropertySource
  static void kafka(DynamicPropertyRegistry registry) {
    // Properties are supplied lazily, so the broker ports are looked up only when the context
    // reads them.
    registry.add("kafkador.data-dir", DATA::toString);
    registry.add("kafkador.connections[0].cluster-name", () -> "local");
    registry.add("kafkador.connections[0].host", () -> "localhost");
    registry.add("kafkador.connections[0].port", () -> String.valueOf(TestBrokers.port(TestBrokers.plain())));
    registry.add("kafkador.connections[1].cluster-name", () -> "sasl");
    registry.add("kafkador.connections[1].host", () -> "localhost");
    registry.add("kafkador.connections[1].port", () -> String.valueOf(TestBrokers.port(TestBrokers.sasl())));
    registry.add("kafkador.connections[2].cluster-name", () -> "offline");
    registry.add("kafkador.connections[2].host", () -> "localhost");
    registry.add("kafkador.connections[2].port", () -> "1");
  }

  @LocalServerPort
  int port;

  @Autowired
  ConnectionService connectionService;

  /** A browser signed in as the preset admin. */
  Browser signedIn() {
    Browser browser = new Browser(port);
    // The login response isn't checked; a failed login shows only in the calls that follow.
    browser.send("POST", "/api/v1/auth/login", Map.of("username", "admin", "password", "adminpass1"));
    return browser;
  }

  /** Binds a new browser session to this thread, as a request would, and connects it to "local". */
  ConnectionDto connectedSession() throws Exception {
    newSession();
    return connectionService.connect("local", null);
  }

  static void newSession() {
    // Each call replaces the thread's request with a new mock one, so session state set on an
    // earlier request is not seen.
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
  }

  @AfterEach
  void endSession() {
    // Clears the thread-bound request after each test so its session can't carry into the next
    // test run on this thread.
    RequestContextHolder.resetRequestAttributes();
  }

  /** A new topic on the plaintext broker. */
  static String createTopic(int partitions) throws Exception {
    // A random name keeps tests that share the broker from colliding.
    String topic = "topic-" + UUID.randomUUID();
    createTopic(topic, partitions);
    return topic;
  }

  static void createTopic(String topic, int partitions) throws Exception {
    try (Admin admin = Admin.create(plainProperties())) {
      // Replication factor 1; waiting on all() makes the topic exist before the caller uses it and
      // rethrows any creation failure.
      admin.createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
    }
  }

  static Properties plainProperties() {
    Properties properties = new Properties();
    // Points at the broker directly, bypassing Kafkador's own connection handling.
    properties.put("bootstrap.servers", TestBrokers.plain().bootstrapServers());
    return properties;
  }

  private static Path temporaryFolder() {
    try {
      return Files.createTempDirectory("kafkador-test");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
