/*
 * Carries a cluster's TLS flag and authentication settings as validated JSON. The password and
 * forget flag are read from input but never written out (the password is also left out of
 * toString), while the saved-password status and truststore details are only written out.
 */
package com.dortafen.kafkador.domain.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ClusterSecurityConfigDto {

  private boolean tls;

  @NotNull(message = "Authentication method is required")
  private AuthenticationMethod authenticationMethod = AuthenticationMethod.NONE;

  @Size(max = 255)
  private String username;

  @Size(max = 1024)
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  @ToString.Exclude
  private String password;

  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  private boolean forgetPassword;

  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private boolean passwordSaved;

  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private String truststoreFileName;

  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private String truststoreType;

  public enum AuthenticationMethod {
    NONE,
    SASL_PLAIN,
    SASL_SCRAM_SHA_256,
    SASL_SCRAM_SHA_512;
  }
}
