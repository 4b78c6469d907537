/*
 * Keeps each scope's ObserverConfigDto as one JSON string in the string settings service. Saves
 * serialize with Jackson and always write under KEY. Reads fetch the string for the given key and
 * parse it back. Listing a scope passes its raw rows through unchanged.
 */
package com.dortafen.kafkador.service.config;

import com.dortafen.kafkador.domain.dto.ObserverConfigDto;
import com.dortafen.kafkador.domain.model.KafkadorConfig;
import com.dortafen.kafkador.exception.ConfigNotFoundException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The observers of each scope, kept as JSON under one key of the settings store. */
@Service("ObserverKafkadorConfigService")
@RequiredArgsConstructor
public class ObserverKafkadorConfigService implements KafkadorConfigService<ObserverConfigDto, ObserverConfigDto> {

    public static final String KEY = "kafkador.observers";

    /**
     * One ObjectMapper with default settings, shared by every call of this class.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The string settings service that every read and write of this class goes through.
     */
    private final KafkadorConfigService<String, Map.Entry<String, String>> store;

    @Override
    public ObserverConfigDto get(String key, String scope) throws ConfigNotFoundException {
        try {
            // The key comes from the caller, not KEY, so reading back what save wrote requires
            // passing KEY.
            return JSON.readValue(store.get(key, scope), ObserverConfigDto.class);
        } catch (JsonProcessingException e) {
            // A stored value that isn't valid JSON for the DTO is reported as not found, so
            // callers handle unreadable and missing observers the same way.
            throw new ConfigNotFoundException("The observers of " + scope + " can't be read: " + e.getOriginalMessage());
        }
    }

    @Override
    public ObserverConfigDto save(ObserverConfigDto config, String scope) {
        try {
            // The returned DTO is the one passed in, not a copy read back from the store.
            store.save(new AbstractMap.SimpleEntry<>(KEY, JSON.writeValueAsString(config)), scope);
            return config;
        } catch (JsonProcessingException e) {
            // Serialization failures surface as an unchecked exception because the save signature
            // declares none.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Map<String, KafkadorConfig> get(String scope) {
        return store.get(scope);
    }
}
