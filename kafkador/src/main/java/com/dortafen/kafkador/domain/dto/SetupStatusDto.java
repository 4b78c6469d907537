/*
 * Reports which setup steps remain and whether a setup token must be supplied.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SetupStatusDto {
  private boolean databaseSetupRequired;
  private boolean accessSetupRequired;
  private boolean setupTokenRequired;
}
