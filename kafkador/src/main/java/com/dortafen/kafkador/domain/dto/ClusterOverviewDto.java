package com.dortafen.kafkador.domain.dto;

/** Named by ClusterService; nothing builds or reads one yet. */
public class ClusterOverviewDto {
}
