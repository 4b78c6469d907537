package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KsqlSourceDefinitionDto {
  private String name;
  private String type;
  private String statement;
}
