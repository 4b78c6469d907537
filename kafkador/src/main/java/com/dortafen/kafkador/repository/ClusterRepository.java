/*
 * Spring Data JPA access to Cluster entities, keyed by String id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.Cluster;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClusterRepository extends JpaRepository<Cluster, String> {
    /**
     * The port is matched as a String, not a number.
     */
    Optional<Cluster> findByHostAndPort(String host, String port);
    /**
     * Returns an empty Optional when no cluster matches.
     */
    Optional<Cluster> findByClusterId(String clusterId);
}
