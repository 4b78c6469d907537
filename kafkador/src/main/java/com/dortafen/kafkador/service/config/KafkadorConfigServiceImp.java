/*
 * Stores settings as text rows identified by a key and a scope, with the scope kept in the cluster
 * id column. Reading one key returns the value of the matching row with the highest id, or throws
 * ConfigNotFoundException. Saving overwrites that same row, or creates one when the key has no row
 * in the scope yet. Reading a whole scope returns its rows keyed by config key.
 */
package com.dortafen.kafkador.service.config;

import com.dortafen.kafkador.domain.model.KafkadorConfig;
import com.dortafen.kafkador.exception.ConfigNotFoundException;
import com.dortafen.kafkador.repository.KafkadorConfigRepository;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Kafkador's settings as text, one row per scope and key. The scope is a cluster id, or "global".
 */
@Service("KafkadorConfigService")
@RequiredArgsConstructor
public class KafkadorConfigServiceImp implements KafkadorConfigService<String, Map.Entry<String, String>> {

    private final KafkadorConfigRepository repository;

    @Override
    public String get(String key, String scope) throws ConfigNotFoundException {
        // The derived query orders matches by descending id and takes the first, so when
        // duplicates exist the newest row answers.
        return repository.findFirstByConfigKeyAndClusterIdOrderByIdDesc(key, scope)
                .map(KafkadorConfig::getConfigValue)
                .orElseThrow(() -> new ConfigNotFoundException("No setting " + key + " for " + scope));
    }

    @Override
    @Transactional
    public synchronized String save(Map.Entry<String, String> config, String scope) {
        // Updates the row that a read would return instead of adding another, so repeated saves of
        // one key keep a single row once one exists; synchronized makes saves through this
        // instance run one at a time.
        var row = repository.findFirstByConfigKeyAndClusterIdOrderByIdDesc(config.getKey(), scope)
                .orElseGet(KafkadorConfig::new);
        row.setConfigKey(config.getKey());
        row.setClusterId(scope);
        row.setConfigValue(config.getValue());
        // Returns the value as it comes back from the repository's save.
        return repository.save(row).getConfigValue();
    }

    @Override
    public Map<String, KafkadorConfig> get(String scope) {
        Map<String, KafkadorConfig> rows = new HashMap<>();
        // Sorting by ascending id before filling the map lets the highest-id row of a key be put
        // last and win. For example, rows with ids 3 and 7 for one key leave row 7 in the map, the
        // same row get(key, scope) returns.
        repository.findByClusterId(scope).stream()
                .sorted(Comparator.comparing(KafkadorConfig::getId))
                .forEach(row -> rows.put(row.getConfigKey(), row));
        return rows;
    }
}
