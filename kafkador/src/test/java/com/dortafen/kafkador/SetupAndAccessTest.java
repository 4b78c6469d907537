package com.dortafen.kafkador;

import static org.junit.jupiter.api.Assertions.*;

import com.dortafen.kafkador.service.config.KafkadorConfigServiceImp;
import com.dortafen.kafkador.support.Browser;
import com.dortafen.kafkador.support.Browser.Response;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/** First-run setup, sign-in and the Access settings, on a real Kafkador started for each case. */
@ExtendWith(OutputCaptureExtension.class)
class SetupAndAccessTest {

  static final Pattern TOKEN = Pattern.compile("one-time setup token:  ([0-9a-f]{32})");
  static final Map<String, String> ADMIN = Map.of("username", "admin", "password", "adminpass1");

  @TempDir
  Path data;

  ConfigurableApplicationContext start(String... extra) {
    List<String> args = new ArrayList<>(List.of("--server.port=0", "--kafkador.data-dir=" + data));
    args.addAll(List.of(extra));
    return new SpringApplicationBuilder(KafkadorApplication.class).run(args.toArray(String[]::new));
  }

  static Browser browser(ConfigurableApplicationContext context) {
    return new Browser(((ServletWebServerApplicationContext) context).getWebServer().getPort());
  }

  @Test
  void firstRunSetupSignInAndRestart(CapturedOutput output) throws Exception {
    String jdbcUrl = "jdbc:h2:file:" + data + "/kafkador";
    try (var context = start()) {
      Matcher token = TOKEN.matcher(output.getOut());
      assertTrue(token.find(), "the setup token is logged");
      Browser browser = browser(context);
      JsonAssert.fields(browser.get("/api/v1/setup/status").json().get("data"),
          "databaseSetupRequired", true, "accessSetupRequired", true, "setupTokenRequired", true);

      Response wrong = browser.send("POST", "/api/v1/setup/database",
          Map.of("username", "kafkador_db", "password", "dbpassword1", "setupToken", "0".repeat(32)));
      assertEquals(403, wrong.status());
      assertTrue(wrong.json().get("message").asText().contains("setup token is wrong"));
      assertEquals(200, browser.send("POST", "/api/v1/setup/database",
          Map.of("username", "kafkador_db", "password", "dbpassword1", "setupToken", token.group(1))).status());
      JsonAssert.fields(browser.get("/api/v1/setup/status").json().get("data"),
          "databaseSetupRequired", false, "accessSetupRequired", true);
      assertEquals(409, browser.send("POST", "/api/v1/setup/database",
          Map.of("username", "other_db", "password", "dbpassword2", "setupToken", token.group(1))).status());
      DriverManager.getConnection(jdbcUrl, "kafkador_db", "dbpassword1").close();
      assertThrows(SQLException.class, () -> DriverManager.getConnection(jdbcUrl, "sa", ""));

      assertEquals(200, browser.send("POST", "/api/v1/setup/access",
          Map.of("mode", "DATABASE", "username", "admin", "password", "adminpass1", "setupToken", token.group(1))).status());
      JsonAssert.fields(browser.get("/api/v1/auth/status").json().get("data"),
          "authenticated", true, "username", "admin", "mode", "DATABASE");
      assertEquals(context.getBean(BuildProperties.class).getVersion(),
          browser.get("/api/v1/app-info").json().at("/data/version").asText());

      assertEquals(200, browser.send("POST", "/api/v1/auth/logout", null).status());
      Response locked = browser.get("/api/v1/bookmarks?type=TOPIC");
      assertEquals(401, locked.status());
      assertEquals("true", locked.headers().firstValue("X-Kafkador-Login-Required").orElse(null));
      for (int i = 0; i < 5; i++) {
        assertEquals(401, browser.send("POST", "/api/v1/auth/login",
            Map.of("username", "admin", "password", "wrong-password")).status());
      }
      assertEquals(429, browser.send("POST", "/api/v1/auth/login", ADMIN).status());
      context.getBean(KafkadorConfigServiceImp.class).save(new SimpleEntry<>("test.long", "x".repeat(300)), "global");
    }

    try (var context = start()) {
      Browser browser = browser(context);
      JsonAssert.fields(browser.get("/api/v1/setup/status").json().get("data"),
          "databaseSetupRequired", false, "accessSetupRequired", false, "setupTokenRequired", false);
      assertEquals(200, browser.send("POST", "/api/v1/auth/login", ADMIN).status());
      assertEquals("DATABASE", browser.get("/api/v1/settings/access").json().at("/data/mode").asText());
      assertEquals("kafkador_db", context.getBean(DataSource.class).unwrap(HikariDataSource.class).getUsername());
      assertFalse(Pattern.compile("WARN .*(BookmarkSchemaMigration|ConfigValueSchemaMigration|KafkadorConfigUniqueKeyMigration)|Value too long")
          .matcher(output.getOut()).find(), "the schema is kept and migrated without a warning");
    }
  }

  @Test
  void accessSettingsSwitchToLdapAndToNone() throws Exception {
    var directoryConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    directoryConfig.setSchema(null);
    var directory = new InMemoryDirectoryServer(directoryConfig);
    directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
        "cn: Alice", "sn: Liddell", "userPassword: alice-ldap-pw");
    directory.startListening();
    try (var context = start("--kafkador.setup.require-token=false")) {
      Browser browser = browser(context);
      browser.send("POST", "/api/v1/setup/database", Map.of("username", "kafkador_db", "password", "dbpassword1"));
      browser.send("POST", "/api/v1/setup/access", Map.of("mode", "DATABASE", "username", "admin", "password", "adminpass1"));
      Map<String, String> ldap = Map.of("url", "ldap://127.0.0.1:" + directory.getListenPort(),
          "baseDn", "dc=example,dc=com", "userDnPattern", "uid={0},ou=people");

      Response refused = browser.send("PUT", "/api/v1/settings/access",
          Map.of("mode", "LDAP", "ldap", ldap, "testUsername", "alice", "testPassword", "wrong"));
      assertEquals(400, refused.status());
      assertEquals("LDAP didn't accept that username and password with these settings.",
          refused.json().get("message").asText());
      assertEquals("DATABASE", browser.get("/api/v1/settings/access").json().at("/data/mode").asText());

      Response saved = browser.send("PUT", "/api/v1/settings/access",
          Map.of("mode", "LDAP", "ldap", ldap, "testUsername", "alice", "testPassword", "alice-ldap-pw"));
      assertEquals(200, saved.status());
      JsonAssert.fields(saved.json().get("data"), "mode", "LDAP", "authenticated", true, "username", "alice");

      assertEquals(200, browser.send("PUT", "/api/v1/settings/access", Map.of("mode", "NONE")).status());
      assertEquals(428, new Browser(browser.port()).get("/api/v1/bookmarks?type=TOPIC").status());
    } finally {
      directory.shutDown(true);
    }
  }

  @Test
  void autoSetupCompletesBothStepsOnLoopback() {
    try (var context = start("--kafkador.setup.auto=true", "--server.address=127.0.0.1")) {
      Browser browser = browser(context);
      JsonAssert.fields(browser.get("/api/v1/setup/status").json().get("data"),
          "databaseSetupRequired", false, "accessSetupRequired", false, "setupTokenRequired", false);
      assertEquals(428, browser.get("/api/v1/bookmarks?type=TOPIC").status());
    }
  }

  @Test
  void presetAccessModeIsManagedByEnvironment() {
    try (var context = start("--kafkador.setup.username=kafkador_db", "--kafkador.setup.password=dbpassword1",
        "--kafkador.access.mode=database", "--kafkador.access.admin-username=admin",
        "--kafkador.access.admin-password=adminpass1")) {
      Browser browser = browser(context);
      assertEquals(200, browser.send("POST", "/api/v1/auth/login", ADMIN).status());
      Response refused = browser.send("PUT", "/api/v1/settings/access", Map.of("mode", "NONE"));
      assertEquals(400, refused.status());
      assertTrue(refused.json().get("message").asText().contains("can't be changed here"));
      assertTrue(browser.get("/api/v1/settings/access").json().at("/data/managedByEnvironment").asBoolean());
    }
  }
}
