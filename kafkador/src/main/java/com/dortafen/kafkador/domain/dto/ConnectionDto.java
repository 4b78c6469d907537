/*
 * One named connection: host, port and the cluster id, which may be absent.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ConnectionDto {
  private String clusterName;
  private String host;
  private String port;
  private String clusterId;
}
