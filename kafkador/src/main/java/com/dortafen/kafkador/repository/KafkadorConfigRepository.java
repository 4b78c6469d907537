package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.KafkadorConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KafkadorConfigRepository extends JpaRepository<KafkadorConfig, Integer> {
    /**
     * Gets the latest entry of a key of a cluster
     *
     * @param configKey the key of the configuration
     * @param clusterId the clusterId where the configuration is persisted
     * @return an optional KafkadorConfig instance
     */
    Optional<KafkadorConfig> findFirstByConfigKeyAndClusterIdOrderByIdDesc(String configKey, String clusterId);

    /**
     * May return several rows for one key; to get the latest value, take the highest id.
     */
    List<KafkadorConfig> findByClusterId(String clusterId);
}
