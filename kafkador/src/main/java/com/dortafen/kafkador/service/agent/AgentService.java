/*
 * Exposes a single operation that returns the complete list of agents.
 */
package com.dortafen.kafkador.service.agent;

import com.dortafen.kafkador.domain.model.Agent;

import java.util.List;

public interface AgentService {
    List<Agent> getAgents();
}
