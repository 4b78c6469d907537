/*
 * Carries an authentication method and its settings in both directions. The secrets and the CA
 * certificate are only read from JSON, while the saved flags and the certificate subject are only
 * written to it.
 */
package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.domain.options.ServiceAuthMethod;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/** How Kafkador authenticates to a companion service; the secrets are never written back. */
@Data
@Accessors(chain = true)
public class ServiceAuthDto {
  private ServiceAuthMethod method;
  private String username;

  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  @ToString.Exclude
  private String password;

  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  @ToString.Exclude
  private String token;

  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  private String caCertificate;

  /**
   * Sent in by the client, and defaults to false when the JSON omits it.
   */
  private boolean clearCaCertificate;

  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private boolean passwordSaved;

  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private boolean tokenSaved;

  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private String caCertificateSubject;
}
