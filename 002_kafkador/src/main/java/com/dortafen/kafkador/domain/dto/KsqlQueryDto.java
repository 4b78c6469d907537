package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KsqlQueryDto {
  private String id;
  private String queryString;
  private String state;
}
