/*
 * Holds a requested compatibility level as free text; validation rejects null or blank values but
 * not unknown names.
 */
package com.dortafen.kafkador.domain.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CompatibilityConfigDto {

  @NotBlank(message = "Compatibility level is required")
  private String level;
}
