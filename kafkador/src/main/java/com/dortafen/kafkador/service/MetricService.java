/*
 * Declares one operation that answers a chart request with a chart of the same type.
 */
package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.MetricChartDto;

public interface MetricService {

    MetricChartDto getChart(MetricChartDto request);
}
