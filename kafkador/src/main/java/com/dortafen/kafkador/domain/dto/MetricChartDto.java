package com.dortafen.kafkador.domain.dto;

/** Named by MetricService; nothing builds or reads one yet. */
public class MetricChartDto {
}
