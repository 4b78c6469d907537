/*
 * Tells whether a cluster has a Schema Registry URL, read from the string settings store under
 * URL.
 */
package com.dortafen.kafkador.service.registry;

import com.dortafen.kafkador.domain.dto.SchemaRegistryConfigDto;
import com.dortafen.kafkador.domain.model.KafkadorConfig;
import com.dortafen.kafkador.service.ExternalServiceConnections;
import com.dortafen.kafkador.service.config.KafkadorConfigService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The Schema Registry of each cluster. */
@Service
@RequiredArgsConstructor
public class SchemaRegistryService {

  static final String URL = ExternalServiceConnections.SCHEMA_REGISTRY + ".url";

  private final KafkadorConfigService<String, Map.Entry<String, String>> kafkadorConfigService;

  /** The registry URL saved for the cluster; not configured while there is none. */
  public SchemaRegistryConfigDto getConfig(String clusterId) {
    // Loads every setting of the cluster and picks URL; saved is null when no such row exists.
    KafkadorConfig saved = kafkadorConfigService.get(clusterId).get(URL);
    // A missing row, a null value and a blank value all end as an empty string. For example, "  "
    // becomes "", giving configured false and a null URL.
    String url = saved == null || saved.getConfigValue() == null ? "" : saved.getConfigValue().trim();
    return new SchemaRegistryConfigDto().setConfigured(!url.isEmpty()).setUrl(url.isEmpty() ? null : url);
  }
}
