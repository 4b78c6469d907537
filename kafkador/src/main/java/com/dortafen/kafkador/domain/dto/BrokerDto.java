package com.dortafen.kafkador.domain.dto;

/** Named by BrokerService; nothing builds or reads one yet. */
public class BrokerDto {
}
