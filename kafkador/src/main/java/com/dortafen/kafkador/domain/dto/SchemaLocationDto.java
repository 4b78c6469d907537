package com.dortafen.kafkador.domain.dto;

/** Named by SchemaLookupResultDto; nothing builds or reads one yet. */
public class SchemaLocationDto {
}
