/*
 * Spring Data JPA access to AiChatSession entities, keyed by String id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.AiChatSession;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AiChatSessionRepository extends JpaRepository<AiChatSession, String> {
    /**
     * Returns sessions most recently updated first, and the Pageable caps the count:
     * PageRequest.of(0, 20) returns at most twenty.
     */
    List<AiChatSession> findAllByOrderByUpdateDateTimeDesc(Pageable pageable);
}
