/*
 * Checks the scoped settings store through its injected service: saving a key again in one scope
 * replaces the value, the same key in another scope stays separate, and reading a key that was
 * never saved throws ConfigNotFoundException.
 */
package com.dortafen.kafkador;

import static org.junit.jupiter.api.Assertions.*;

import com.dortafen.kafkador.exception.ConfigNotFoundException;
import com.dortafen.kafkador.service.config.KafkadorConfigService;

import java.util.AbstractMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Kafkador's settings store: one value per scope and key. */
class ConfigStoreTest extends KafkaContextTest {

  @Autowired
  KafkadorConfigService<String, Map.Entry<String, String>> store;

  @Test
  void keepsOneValuePerScopeAndKey() throws Exception {
    store.save(new AbstractMap.SimpleEntry<>("test.key", "first"), "cluster-a");
    // The second save returns the value now stored, not the one it replaced.
    assertEquals("second", store.save(new AbstractMap.SimpleEntry<>("test.key", "second"), "cluster-a"));
    store.save(new AbstractMap.SimpleEntry<>("test.key", "other"), "cluster-b");
    assertEquals("second", store.get("test.key", "cluster-a"));
    // Only one entry, so the second save overwrote the first rather than adding beside it.
    assertEquals(1, store.get("cluster-a").size());
    assertEquals("other", store.get("cluster-b").get("test.key").getConfigValue());
    assertThrows(ConfigNotFoundException.class, () -> store.get("test.missing", "cluster-a"));
  }
}
