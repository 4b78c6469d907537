/*
 * Holds LDAP connection, user lookup and manager bind settings, with chainable Lombok setters.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LdapSettingsDto {
  private String url;
  private String baseDn;
  private String userDnPattern;
  private String userSearchBase;
  private String userSearchFilter;
  private String managerDn;
  private String managerPassword;
  /**
   * Boxed Boolean, so it can be null as well as true or false.
   */
  private Boolean managerPasswordSaved;
}
