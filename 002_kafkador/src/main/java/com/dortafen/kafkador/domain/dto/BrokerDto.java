package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BrokerDto {
  private Integer id;
  private String host;
  private Integer port;
  private String rack;
}
