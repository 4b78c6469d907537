/*
 * Reports whether a compatibility check passed, together with any explanatory messages.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CompatibilityCheckResultDto {

  private boolean compatible;
  private List<String> messages;
}
