package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.ClusterCredentialsDto;
import com.dortafen.kafkador.domain.dto.ClusterSecurityConfigDto;
import com.dortafen.kafkador.domain.dto.ConnectionDto;
import com.dortafen.kafkador.domain.wrapper.AdminClusterWrapper;
import com.dortafen.kafkador.exception.ClusterCredentialsRequiredException;
import com.dortafen.kafkador.exception.ClusterNotFoundException;
import com.dortafen.kafkador.exception.ConnectionSessionExpiredException;
import com.dortafen.kafkador.exception.DuplicatedClusterException;
import com.dortafen.kafkador.exception.InvalidClusterSecurityException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;

import java.util.List;
import java.util.Properties;

/**
 * Operations that take a cluster name act on saved connections. The active-connection getters,
 * getSecurityConfig and removeTruststore act on the connection currently open and declare
 * ConnectionSessionExpiredException for when there is none. The properties returned by
 * getActiveConnectionProperties are hashed into the metrics cache key, so any change in them
 * starts a fresh metrics scan.
 */
public interface ConnectionService {

/**
 * Searches the Kafka Admin Client by the cluster name provided.
 *
 * @param clusterName Kafka cluster name.
 * @return {@link AdminClusterWrapper} wrapper of the admin client.
 */
AdminClusterWrapper getAdminClient(String clusterName) throws ClusterNotFoundException;

/**
 * Creates a new Kafka connection.
 *
 * @param connectionDto Data of the connection.
 * @return Cluster data.
 * @throws KafkaAdminApiException
 * @throws DuplicatedClusterException
 * @throws ClusterCredentialsRequiredException SASL/SCRAM credentials not provided.
 * @throws InvalidClusterSecurityException     Security configuration cannot be applied.
 */
ConnectionDto create(ConnectionDto connectionDto)
		throws KafkaAdminApiException, DuplicatedClusterException, ClusterCredentialsRequiredException, InvalidClusterSecurityException;

/** Updates the parameters of a saved connection. */
ConnectionDto update(String clusterName, ConnectionDto connectionDto)
		throws ClusterNotFoundException, KafkaAdminApiException, DuplicatedClusterException,
		ClusterCredentialsRequiredException, InvalidClusterSecurityException;

/** Deletes a saved connection. */
void delete(String clusterName) throws ClusterNotFoundException;

/**
 * Opens a new Kafka connection for the cluster name provided.
 *
 * @param clusterName Name of the cluster of an already created connection.
 * @param credentials SASL_SSL/SCRAM credentials.
 * @return Cluster data.
 * @throws ClusterNotFoundException
 * @throws KafkaAdminApiException
 * @throws ClusterCredentialsRequiredException SASL/SCRAM credentials required (incomplete or rejected).
 * @throws InvalidClusterSecurityException     Security configuration cannot be applied.
 */
ConnectionDto connect(String clusterName, ClusterCredentialsDto credentials)
		throws ClusterNotFoundException, KafkaAdminApiException, ClusterCredentialsRequiredException, InvalidClusterSecurityException;

/**
 * Closes the Kafka connection.
 *
 * @return Cluster data.
 * @throws ClusterNotFoundException
 */
ConnectionDto disconnect() throws ClusterNotFoundException;

/**
 * @return the list of defined Kafka connections.
 */
List<ConnectionDto> getConnections();

/** @return the data from the Kafka connection open. */
ConnectionDto getActiveConnection() throws ConnectionSessionExpiredException;

/** @return the properties from the Kafka connection open. */
Properties getActiveConnectionProperties() throws ConnectionSessionExpiredException;

/** Connection properties of the given cluster. */
Properties getConnectionProperties(String clusterName, String purpose);

/** @return the effective security configuration of the active connection. */
ClusterSecurityConfigDto getSecurityConfig() throws ConnectionSessionExpiredException;

/**
 * Updates the security configuration.
 *
 * @return the updated security configuration.
 * @throws InvalidClusterSecurityException the security configuration cannot be applied.
 */
ClusterSecurityConfigDto saveSecurityConfig(ClusterSecurityConfigDto config)
		throws InvalidClusterSecurityException;

/** Stores an uploaded truststore. */
ClusterSecurityConfigDto saveTruststore(byte[] content, String originalFileName, String keystoreType, String sslTruststorePassword)
		throws InvalidClusterSecurityException;

/** Removes the stored truststore. */
ClusterSecurityConfigDto removeTruststore() throws ConnectionSessionExpiredException;

}
