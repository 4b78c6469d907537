package com.dortafen.kafkador.domain.dto;

/** Named by AiProvider; nothing builds or reads one yet. */
public class AiMessageDto {
}
