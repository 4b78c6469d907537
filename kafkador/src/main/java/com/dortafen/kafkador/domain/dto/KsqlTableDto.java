/*
 * Carries a table's name, topic and key and value formats, with the same fields and chainable
 * Lombok setters as the stream holder.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KsqlTableDto {
  private String name;
  private String topic;
  private String keyFormat;
  private String valueFormat;
}
