package com.dortafen.kafkador.service.ai;

/** The kinds of AI provider; none is built in. */
public enum AiProviderType {
}
