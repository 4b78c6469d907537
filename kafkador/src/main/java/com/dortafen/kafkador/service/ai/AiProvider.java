/*
 * Contract for a chat backend that reports its provider type.
 */
package com.dortafen.kafkador.service.ai;

import com.dortafen.kafkador.domain.dto.AiMessageDto;
import com.dortafen.kafkador.exception.AiAssistantException;

import java.util.List;

public interface AiProvider {

    AiProviderType type();

    /**
     * Turns settings, a system prompt and message history into one reply string, or throws.
     */
    String chat(AiSettings settings, String systemPrompt, List<AiMessageDto> messages) throws AiAssistantException;
}
