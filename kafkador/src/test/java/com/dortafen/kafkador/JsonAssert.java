package com.dortafen.kafkador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

/** Checks fields of a JSON object: name, expected value, name, expected value... */
final class JsonAssert {

  private JsonAssert() {
  }

  static void fields(JsonNode node, Object... expected) {
    for (int i = 0; i < expected.length; i += 2) {
      assertEquals(String.valueOf(expected[i + 1]), node.path((String) expected[i]).asText(), (String) expected[i]);
    }
  }
}
