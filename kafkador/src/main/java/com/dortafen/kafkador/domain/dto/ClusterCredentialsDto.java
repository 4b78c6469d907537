/*
 * Holds a security protocol, a SASL mechanism, a username and a password, checked by Bean
 * Validation. applyTo writes them into Kafka client properties, and the JAAS line it builds
 * combines the mechanism's login module with the quoted username and password.
 */
package com.dortafen.kafkador.domain.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Properties;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SaslConfigs;

/** The SASL credentials a user types when connecting to a cluster. */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ClusterCredentialsDto {

  @NotNull(message = "Security protocol is required")
  private SecurityProtocol securityProtocol = SecurityProtocol.SASL_PLAINTEXT;

  @NotNull(message = "SASL mechanism is required")
  private SaslMechanism saslMechanism = SaslMechanism.PLAIN;

  @NotBlank(message = "Username is required")
  @Size(max = 255)
  private String username;

  /** Accepted from JSON but never written back and left out of toString. */
  @NotBlank(message = "Password is required")
  @Size(max = 1024)
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  @ToString.Exclude
  private String password;

  public enum SecurityProtocol {
    SASL_PLAINTEXT,
    SASL_SSL
  }

  /**
   * Each constant pairs the mechanism name Kafka expects, written with dashes, with its JAAS login
   * module class, and both SCRAM variants share one module.
   */
  public enum SaslMechanism {
    PLAIN("PLAIN", "org.apache.kafka.common.security.plain.PlainLoginModule"),
    SCRAM_SHA_256("SCRAM-SHA-256", "org.apache.kafka.common.security.scram.ScramLoginModule"),
    SCRAM_SHA_512("SCRAM-SHA-512", "org.apache.kafka.common.security.scram.ScramLoginModule");

    private final String kafkaName;
    private final String loginModule;

    SaslMechanism(String kafkaName, String loginModule) {
      this.kafkaName = kafkaName;
      this.loginModule = loginModule;
    }
  }

  /** Sets security.protocol, sasl.mechanism and sasl.jaas.config from these credentials. */
  public void applyTo(Properties properties) {
    // The constant names match the values Kafka accepts for security.protocol, so name() is
    // written as is.
    properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, securityProtocol.name());
    properties.put(SaslConfigs.SASL_MECHANISM, saslMechanism.kafkaName);
    properties.put(SaslConfigs.SASL_JAAS_CONFIG, saslMechanism.loginModule + " required username="
        + quote(username) + " password=" + quote(password) + ";");
  }

  /**
   * Escapes backslashes before quotes, so the backslashes added for quotes aren't doubled. For
   * example, ab"c becomes "ab\"c", and null becomes an empty quoted string.
   */
  private static String quote(String value) {
    return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
  }
}
