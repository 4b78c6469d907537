package com.dortafen.kafkador.service.config;

import com.dortafen.kafkador.domain.model.KafkadorConfig;
import com.dortafen.kafkador.exception.ConfigNotFoundException;

import java.util.Map;

public interface KafkadorConfigService<T, I> {

    T get(String key, String scope) throws ConfigNotFoundException;

    T save(I config, String scope);

    /**
     * Returns every entry of one scope, keyed by name.
     */
    Map<String, KafkadorConfig> get(String scope);
}
