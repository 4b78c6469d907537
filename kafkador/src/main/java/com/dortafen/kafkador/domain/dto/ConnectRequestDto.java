/*
 * Wraps cluster credentials; @Valid cascades validation into them, though null credentials pass.
 */
package com.dortafen.kafkador.domain.dto;

import jakarta.validation.Valid;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ConnectRequestDto {

  @Valid
  private ClusterCredentialsDto credentials;
}
