/*
 * Serves agents by delegating straight to the repository, registered as the Spring bean named
 * AgentService with the repository injected through the Lombok-generated constructor.
 */
package com.dortafen.kafkador.service.agent;

import com.dortafen.kafkador.domain.model.Agent;
import com.dortafen.kafkador.repository.AgentRepository;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@AllArgsConstructor
@Slf4j
@Service(value = "AgentService")
public class AgentServiceImp implements AgentService {

    private final AgentRepository agentRepository;

    @Override
    public List<Agent> getAgents() {
        return agentRepository.findAll();
    }
}
