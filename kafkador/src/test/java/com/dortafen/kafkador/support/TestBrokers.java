package com.dortafen.kafkador.support;

import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * Real Kafka brokers in-process, started once for all tests: a plaintext one that creates no topic
 * on its own, and a SASL/PLAIN one that keeps Kafka's default of creating them.
 */
public final class TestBrokers {

  /** The SASL broker's users: admin for itself, alice for the tests. */
  public static final String ALICE = "alice";
  public static final String ALICE_PASSWORD = "alice-secret";

  private static KafkaClusterTestKit plain;
  private static KafkaClusterTestKit sasl;

  private TestBrokers() {
  }

  public static synchronized KafkaClusterTestKit plain() {
    if (plain == null) {
      plain = start(new TestKitNodes.Builder(), null);
    }
    return plain;
  }

  public static synchronized KafkaClusterTestKit sasl() {
    if (sasl == null) {
      sasl = start(new TestKitNodes.Builder().setBrokerSecurityProtocol(SecurityProtocol.SASL_PLAINTEXT),
          "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"admin\""
              + " password=\"admin-secret\" user_admin=\"admin-secret\" user_alice=\"" + ALICE_PASSWORD + "\";");
    }
    return sasl;
  }

  public static int port(KafkaClusterTestKit cluster) {
    String servers = cluster.bootstrapServers();
    return Integer.parseInt(servers.substring(servers.lastIndexOf(':') + 1).split(",")[0]);
  }

  private static KafkaClusterTestKit start(TestKitNodes.Builder nodes, String jaas) {
    try {
      var builder = new KafkaClusterTestKit.Builder(
          nodes.setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
          .setConfigProp("offsets.topic.replication.factor", "1")
          .setConfigProp("group.initial.rebalance.delay.ms", "0");
      if (jaas == null) {
        builder.setConfigProp("auto.create.topics.enable", "false");
      } else {
        builder.setConfigProp("sasl.enabled.mechanisms", "PLAIN")
            .setConfigProp("sasl.mechanism.inter.broker.protocol", "PLAIN")
            .setConfigProp("listener.name.external.plain.sasl.jaas.config", jaas)
            .setConfigProp("super.users", "User:ANONYMOUS;User:admin;User:alice");
      }
      KafkaClusterTestKit cluster = builder.build();
      cluster.format();
      cluster.startup();
      cluster.waitForReadyBrokers();
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          cluster.close();
        } catch (Exception ignored) {
          // the JVM is going away
        }
      }));
      return cluster;
    } catch (Exception e) {
      throw new IllegalStateException("The test broker didn't start", e);
    }
  }
}
