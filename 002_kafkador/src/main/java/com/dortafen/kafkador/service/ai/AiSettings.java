package com.dortafen.kafkador.service.ai;

/** What an AI provider is called with. */
public record AiSettings(AiProviderType provider, String model, String apiKey) {
}
