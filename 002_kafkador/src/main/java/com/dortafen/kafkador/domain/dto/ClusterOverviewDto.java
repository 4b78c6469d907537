package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ClusterOverviewDto {
  private String clusterId;
  private Integer brokerCount;
  private Integer topicCount;
  private Integer partitionCount;
}
