package com.dortafen.kafkador.service.ai;

/** What an AI provider is called with; nothing builds or reads one yet. */
public record AiSettings() {
}
