package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.ClusterDto;
import com.dortafen.kafkador.domain.dto.ClusterOverviewDto;
import com.dortafen.kafkador.exception.ClusterNotFoundException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;

import java.util.List;

/**
 * Lookups throw ClusterNotFoundException for unknown ids instead of returning null.
 */
public interface ClusterService {

    ClusterDto find(String clusterId) throws ClusterNotFoundException;

    List<ClusterDto> findAll();

    /**
     * Declares KafkaAdminApiException, so saving can fail when the Kafka cluster can't be reached.
     */
    ClusterDto save(String name, String host, String port) throws KafkaAdminApiException;

    /**
     * Gets or retrieves a Kafka cluster id
     * @param host the cluster host
     * @param port the cluster port
     * @return a cluster id
     * @throws KafkaAdminApiException when there is a problem connecting with the Kafka cluster
     */
    String getClusterId(String host, String port) throws KafkaAdminApiException;

    ClusterDto getClusterDetails(String clusterId) throws ClusterNotFoundException, KafkaAdminApiException;

    ClusterOverviewDto getClusterOverview(String clusterId) throws ClusterNotFoundException, KafkaAdminApiException;
}
