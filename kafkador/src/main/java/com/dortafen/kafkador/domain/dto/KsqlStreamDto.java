/*
 * Mutable holder for a stream's name, topic and key and value formats; Lombok generates accessors,
 * and its setters return this so calls chain.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KsqlStreamDto {
  private String name;
  private String topic;
  private String keyFormat;
  private String valueFormat;
}
