/*
 * Says whether a schema registry is configured and, if so, its URL.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SchemaRegistryConfigDto {
  private boolean configured;
  private String url;
}
