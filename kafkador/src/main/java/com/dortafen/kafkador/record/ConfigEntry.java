package com.dortafen.kafkador.record;

/**
 * A Kafka configuration entry
 *
 * @param name the name of the configuration
 * @param value the current configuration value set
 * @param source the ConfigSource of the current configuration value
 * @param sensitive the boolean flag indicates whether the config entry contains sensitive information
 */
public record ConfigEntry(String name, String value, String source, Boolean sensitive,
                          Boolean readOnly, String type, String documentation, String documentationLink) {
}
