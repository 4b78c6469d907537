/*
 * Spring Data JPA access to Agent entities, keyed by Integer id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.Agent;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentRepository extends JpaRepository<Agent, Integer> {
}
