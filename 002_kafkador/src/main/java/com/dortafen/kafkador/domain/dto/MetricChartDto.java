package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.util.MetricEnum;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MetricChartDto {
  private String clusterId;
  private MetricEnum metric;
  private Long from;
  private Long to;
  private List<Double> values;
}
