/*
 * Reports the access mode, whether login is required, whether authenticated, and the username.
 */
package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.domain.options.AccessMode;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccessStatusDto {
  private AccessMode mode;
  private boolean loginRequired;
  private boolean authenticated;
  private String username;
}
