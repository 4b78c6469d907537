/*
 * Defines per-cluster access to a ksqlDB server: storing and checking its connection config,
 * reading server info, streams, tables and queries, terminating a query, and reading, creating,
 * updating or dropping sources of a given KsqlStatements.SourceType. Every call takes a cluster
 * name that selects which stored config applies. All the methods that talk to the server declare
 * ConfigNotFoundException and KsqlDbApiException.
 */
package com.dortafen.kafkador.service.ksqldb;

import com.dortafen.kafkador.domain.dto.KsqlDbConfigDto;
import com.dortafen.kafkador.domain.dto.KsqlQueryDto;
import com.dortafen.kafkador.domain.dto.KsqlServerInfoDto;
import com.dortafen.kafkador.domain.dto.KsqlSourceDefinitionDto;
import com.dortafen.kafkador.domain.dto.KsqlStatementRequestDto;
import com.dortafen.kafkador.domain.dto.KsqlStatementResultDto;
import com.dortafen.kafkador.domain.dto.KsqlStreamDto;
import com.dortafen.kafkador.domain.dto.KsqlTableDto;
import com.dortafen.kafkador.exception.ConfigNotFoundException;
import com.dortafen.kafkador.exception.InvalidServiceConfigException;
import com.dortafen.kafkador.exception.KsqlDbApiException;
import com.dortafen.kafkador.exception.KsqlStatementException;
import com.dortafen.kafkador.util.KsqlStatements;

import java.util.List;

public interface KsqlDbService {

    KsqlDbConfigDto getConfig(String cluster);

    /**
     * Lets callers test for a stored config before calling methods that declare
     * ConfigNotFoundException.
     */
    boolean isConfigured(String cluster);

    /**
     * Declares InvalidServiceConfigException, so a config can be rejected instead of stored.
     */
    KsqlDbConfigDto saveConfig(KsqlDbConfigDto configDto, String cluster) throws InvalidServiceConfigException;

    KsqlServerInfoDto getServerInfo(String cluster) throws ConfigNotFoundException, KsqlDbApiException;

    List<KsqlStreamDto> getStreams(String cluster) throws ConfigNotFoundException, KsqlDbApiException;

    List<KsqlTableDto> getTables(String cluster) throws ConfigNotFoundException, KsqlDbApiException;

    List<KsqlQueryDto> getQueries(String cluster) throws ConfigNotFoundException, KsqlDbApiException;

    /**
     * Returns nothing, so a failure shows up only as one of the declared exceptions.
     */
    void terminateQuery(String cluster, String queryId) throws ConfigNotFoundException, KsqlDbApiException;

    /**
     * The source methods also declare KsqlStatementException, separately from API errors.
     */
    KsqlSourceDefinitionDto getSourceDefinition(KsqlStatements.SourceType type, String cluster, String name) throws ConfigNotFoundException, KsqlDbApiException, KsqlStatementException;

    KsqlStatementResultDto createSource(KsqlStatements.SourceType type, KsqlStatementRequestDto request, String cluster) throws ConfigNotFoundException, KsqlDbApiException, KsqlStatementException;

    /**
     * The source to change is named apart from the request body.
     */
    KsqlStatementResultDto updateSource(KsqlStatements.SourceType type, String name, KsqlStatementRequestDto request, String cluster) throws ConfigNotFoundException, KsqlDbApiException, KsqlStatementException;

    /**
     * The caller chooses ifExists on each call.
     */
    KsqlStatementResultDto dropSource(KsqlStatements.SourceType type, String name, boolean ifExists, String cluster) throws ConfigNotFoundException, KsqlDbApiException, KsqlStatementException;
}
