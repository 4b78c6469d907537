package com.dortafen.kafkador.domain.dto;

/** Named by KsqlDbService; nothing builds or reads one yet. */
public class KsqlStatementRequestDto {
}
