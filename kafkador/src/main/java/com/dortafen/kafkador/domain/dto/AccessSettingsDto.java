/*
 * Holds access settings: a required AccessMode plus optional credentials, LDAP settings, test
 * login values and a setup token, with chainable Lombok setters.
 */
package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.domain.options.AccessMode;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccessSettingsDto {
  /**
   * Only mode carries a constraint, so every other field may stay null and still pass validation.
   */
  @NotNull(message = "Choose who may use Kafkador")
  private AccessMode mode;
  private String username;
  private String password;
  private LdapSettingsDto ldap;
  private String testUsername;
  private String testPassword;
  private Boolean managedByEnvironment;
  private String setupToken;
}
