/*
 * Spring Data JPA access to AiChatMessage entities, keyed by Long id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.AiChatMessage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiChatMessageRepository extends JpaRepository<AiChatMessage, Long> {
    /**
     * Returns one session's messages by ascending id, or an empty list when none match.
     */
    List<AiChatMessage> findBySessionIdOrderByIdAsc(String sessionId);
}
