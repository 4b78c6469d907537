/*
 * Declares broker operations addressed by broker id and hostname: reading details, listing
 * configuration as ConfigEntry records and updating one entry, with failures raised as
 * KafkaAdminApiException or not-found exceptions.
 */
package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.BrokerDto;
import com.dortafen.kafkador.exception.BrokerNotFoundException;
import com.dortafen.kafkador.exception.ClusterNotFoundException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.record.ConfigEntry;

import java.util.List;

public interface BrokerService {

     BrokerDto getDetail(String brokerId, String hostname) throws KafkaAdminApiException, BrokerNotFoundException;

     List<ConfigEntry> getConfigurations(String brokerId, String hostname) throws KafkaAdminApiException, ClusterNotFoundException;

     void updateConfig(String brokerId, String hostname, ConfigEntry entry) throws KafkaAdminApiException;

}
