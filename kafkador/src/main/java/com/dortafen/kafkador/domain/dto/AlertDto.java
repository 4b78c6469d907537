/*
 * Carries one alert: its id, owning cluster id, name, message and creation time.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AlertDto {
  private Integer id;
  private String clusterId;
  private String name;
  private String message;
  private Date createDateTime;
}
