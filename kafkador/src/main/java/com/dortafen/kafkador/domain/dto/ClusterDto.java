/*
 * Describes one cluster: its id, display name, host and port.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ClusterDto {
  private String clusterId;
  private String name;
  private String host;
  private String port;
}
