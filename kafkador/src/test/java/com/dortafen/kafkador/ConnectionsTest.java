/*
 * Drives connections, bookmarks and cluster security end to end, mostly through HTTP calls of a
 * signed-in browser and partly through the connection service on a thread-bound session. A
 * connection belongs to one session, so bookmarks and security settings are read for whichever
 * cluster that session connected to, and a session that never connected is refused. Security
 * changes are tried against the cluster before they are kept. A new saved connection is refused
 * when its name, or its host and port, are already taken.
 */
package com.dortafen.kafkador;

import static org.junit.jupiter.api.Assertions.*;

import com.dortafen.kafkador.domain.dto.ClusterCredentialsDto;
import com.dortafen.kafkador.domain.dto.ClusterSecurityConfigDto;
import com.dortafen.kafkador.domain.dto.ConnectionDto;
import com.dortafen.kafkador.domain.model.Cluster;
import com.dortafen.kafkador.domain.options.BookmarkEntityType;
import com.dortafen.kafkador.exception.ClusterCredentialsRequiredException;
import com.dortafen.kafkador.exception.ClusterNotFoundException;
import com.dortafen.kafkador.exception.DuplicatedClusterException;
import com.dortafen.kafkador.repository.ClusterRepository;
import com.dortafen.kafkador.service.BookmarkService;
import com.dortafen.kafkador.support.Browser;
import com.dortafen.kafkador.support.Browser.Response;
import com.dortafen.kafkador.support.TestBrokers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Connecting a browser session, bookmarks, cluster security and saved connections. */
class ConnectionsTest extends KafkaContextTest {

  /**
   * PEM certificate that the truststore test parses as X.509 and places in a PKCS12 store; only
   * its parseable form matters to the test.
   */
  static final String CA = """
      -----BEGIN CERTIFICATE-----
      MIIBTzCB9aADAgECAgg7prJCCqXhYjAKBggqhkjOPQQDAzAbMRkwFwYDVQQDExBL
      YWZrYWRvciBUZXN0IENBMCAXDTI2MTIxNjExMzE0MVoYDzIxMjYxMTIyMTEzMTQx
      WjAbMRkwFwYDVQQDExBLYWZrYWRvciBUZXN0IENBMFkwEwYHKoZIzj0CAQYIKoZI
      zj0DAQcDQgAEPptNuqG0vnAnCBaUTW2myRnnRGGdAoypmGR096B8dRme/idw1JNX
      TGBB4IOMV8ngWG5Qsv6Ffk+VLllLtZpI/aMhMB8wHQYDVR0OBBYEFMGKdwKj66vK
      g6DGFtlPrXDpPP9dMAoGCCqGSM49BAMDA0kAMEYCIQCGAq3k06W6EQPFUHki77Sp
      ISQFurQLWvHZJNfOzeq3FgIhALIzhr0m0yWS8I4VOVkvYUfSVGnGtoF9cefmhN2y
      qmlz
      -----END CERTIFICATE-----
      """;

  @Autowired
  BookmarkService bookmarkService;
  @Autowired
  ClusterRepository clusterRepository;

  @Test
  void connectedSessionKeepsBookmarksOfItsCluster() {
    Browser browser = signedIn();
    Response connected = browser.send("POST", "/api/v1/connections/local/connect", null);
    assertEquals(200, connected.status());
    assertFalse(connected.json().at("/data/clusterId").asText().isBlank());
    // Added straight through the service under another cluster id; the exact listing checked below
    // proves bookmarks are kept per cluster, so this one must not show.
    bookmarkService.addBookmark("another-cluster", BookmarkEntityType.TOPIC, "payments");

    assertEquals(201, browser.send("POST", "/api/v1/bookmarks", Map.of("entityType", "TOPIC", "entityId", "orders")).status());
    Response listed = browser.get("/api/v1/bookmarks?type=TOPIC");
    assertEquals(200, listed.status());
    assertEquals("[{\"entityType\":\"TOPIC\",\"entityId\":\"orders\"}]", listed.json().get("data").toString());
    assertEquals(204, browser.send("DELETE", "/api/v1/bookmarks?type=TOPIC&id=orders", null).status());
    assertEquals(0, browser.get("/api/v1/bookmarks?type=TOPIC").json().get("data").size());

    // A second browser signs in but never connects, so it gets 428 with the message telling it to
    // connect first.
    Response other = signedIn().get("/api/v1/bookmarks?type=TOPIC");
    assertEquals(428, other.status());
    assertEquals("No cluster is connected. Connect to a cluster first.", other.json().get("message").asText());
    assertEquals(404, browser.send("POST", "/api/v1/connections/nowhere/connect", null).status());
    // The offline connection points at port 1, where nothing listens, so connecting fails with 502
    // rather than 404.
    Response offline = browser.send("POST", "/api/v1/connections/offline/connect", null);
    assertEquals(502, offline.status());
    assertTrue(offline.json().get("message").asText().startsWith("Couldn't reach cluster 'offline'"));
    assertEquals(400, browser.get("/api/v1/bookmarks?type=NOT_A_TYPE").status());
    // A blank entity id is refused with 400, like an unknown entity type.
    assertEquals(400, browser.send("POST", "/api/v1/bookmarks", Map.of("entityType", "TOPIC", "entityId", " ")).status());
  }

  @Test
  void securitySettingsAreTriedBeforeSavingAndTruststoresUpload() throws Exception {
    Browser browser = signedIn();
    browser.send("POST", "/api/v1/connections/local/connect", null);
    // A fresh connection to the plaintext cluster starts with no TLS, no authentication and no
    // saved password.
    JsonAssert.fields(browser.get("/api/v1/security").json().get("data"),
        "tls", false, "authenticationMethod", "NONE", "passwordSaved", false);

    // SASL settings against the plaintext cluster: they are tried first, the cluster refuses them,
    // and the call answers 400 without keeping them.
    Response refused = browser.send("PUT", "/api/v1/security",
        Map.of("authenticationMethod", "SASL_PLAIN", "username", "bob", "password", "bob-secret"));
    assertEquals(400, refused.status());
    assertTrue(refused.json().get("message").asText().startsWith("The cluster refused these settings"));
    assertEquals("NONE", browser.get("/api/v1/security").json().at("/data/authenticationMethod").asText());

    // Builds an empty PKCS12 store in memory (loading with null input creates it) holding only the
    // test certificate, then writes it out under a password.
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(CA.getBytes(StandardCharsets.US_ASCII))));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    store.store(bytes, "store-pw".toCharArray());

    // The upload sends the file with its store type and password as form fields; the response
    // echoes the file name and type.
    Response uploaded = browser.upload("/api/v1/security/truststore", "ca.p12", bytes.toByteArray(),
        Map.of("type", "PKCS12", "password", "store-pw"));
    assertEquals(200, uploaded.status());
    JsonAssert.fields(uploaded.json().get("data"), "truststoreFileName", "ca.p12", "truststoreType", "PKCS12");
    // The same bytes with a wrong password can't be opened, so the upload is refused with 400.
    assertEquals(400, browser.upload("/api/v1/security/truststore", "ca.p12", bytes.toByteArray(),
        Map.of("type", "PKCS12", "password", "wrong")).status());
    Response removed = browser.send("DELETE", "/api/v1/security/truststore", null);
    assertEquals(200, removed.status());
    assertTrue(removed.json().at("/data/truststoreFileName").isNull());
  }

  @Test
  void saslClusterAsksForCredentials() throws Exception {
    // Service calls here run outside any request, so a session is bound to the thread first.
    newSession();
    ClusterCredentialsDto alice = new ClusterCredentialsDto().setUsername(TestBrokers.ALICE).setPassword(TestBrokers.ALICE_PASSWORD);
    connectionService.connect("sasl", alice);
    // The JAAS setting is built from the credentials passed to connect.
    assertTrue(connectionService.getActiveConnectionProperties().getProperty("sasl.jaas.config")
        .contains("username=\"alice\" password=\"alice-secret\""));
    // Keeps SASL with the username but drops the password, so a later session has nothing saved to
    // connect with.
    ClusterSecurityConfigDto saved = connectionService.saveSecurityConfig(new ClusterSecurityConfigDto()
        .setAuthenticationMethod(ClusterSecurityConfigDto.AuthenticationMethod.SASL_PLAIN)
        .setUsername(TestBrokers.ALICE).setForgetPassword(true));
    assertFalse(saved.isPasswordSaved());

    newSession();
    // A new session without credentials fails, since no password was saved.
    assertThrows(ClusterCredentialsRequiredException.class, () -> connectionService.connect("sasl", null));

    Browser browser = signedIn();
    // Over HTTP the same case answers 401 and carries the exception's code.
    Response required = browser.send("POST", "/api/v1/connections/sasl/connect", null);
    assertEquals(401, required.status());
    assertEquals(ClusterCredentialsRequiredException.CODE, required.json().get("code").asText());
    // A wrong password holding a quote and a backslash still gets 401, the same answer as any
    // other wrong password.
    assertEquals(401, browser.send("POST", "/api/v1/connections/sasl/connect",
        Map.of("credentials", Map.of("username", "alice", "password", "wr\"ong\\"))).status());
    assertEquals(200, browser.send("POST", "/api/v1/connections/sasl/connect",
        Map.of("credentials", Map.of("username", "alice", "password", TestBrokers.ALICE_PASSWORD))).status());
  }

  @Test
  void savedConnectionsAreCreatedUpdatedAndDeleted() throws Exception {
    String port = String.valueOf(TestBrokers.port(TestBrokers.plain()));
    ConnectionDto created = connectionService.create(
        new ConnectionDto().setClusterName("second").setHost("127.0.0.1").setPort(port));
    assertFalse(created.getClusterId().isBlank());
    // A taken name with another host is refused; the next call refuses a new name at a taken host
    // and port.
    assertThrows(DuplicatedClusterException.class, () -> connectionService.create(
        new ConnectionDto().setClusterName("second").setHost("127.0.0.2").setPort(port)));
    assertThrows(DuplicatedClusterException.class, () -> connectionService.create(
        new ConnectionDto().setClusterName("third").setHost("127.0.0.1").setPort(port)));

    // Update finds the connection by its current name and renames it.
    connectionService.update("second", new ConnectionDto().setClusterName("renamed").setHost("127.0.0.1").setPort(port));
    assertTrue(connectionService.getConnections().stream().map(ConnectionDto::getClusterName).toList()
        .containsAll(java.util.List.of("local", "renamed", "sasl")));
    connectionService.delete("renamed");
    assertThrows(ClusterNotFoundException.class, () -> connectionService.delete("renamed"));

    connectedSession();
    Cluster local = clusterRepository.findAll().stream().filter(c -> c.getName().equals("local")).findFirst().orElseThrow();
    // Writes a wrong port into the saved row of the configured "local" connection.
    local.setPort("1");
    clusterRepository.save(local);
    assertEquals("localhost:" + port, connectionService.getConnectionProperties("local", "test").get("bootstrap.servers"),
        "the configured address wins over one an earlier start saved");
    // Connecting again writes the configured port back into the saved row, as the next line
    // checks.
    connectionService.connect("local", null);
    assertEquals(port, clusterRepository.findById(local.getId()).orElseThrow().getPort());
    // Deleting the saved row leaves the configured connection in place: creating another at its
    // address is still refused, and connecting to "local" still succeeds afterwards.
    clusterRepository.delete(local);
    assertThrows(DuplicatedClusterException.class, () -> connectionService.create(
        new ConnectionDto().setClusterName("twin").setHost("localhost").setPort(port)), "a configured address is taken");
    connectionService.connect("local", null);
  }
}
