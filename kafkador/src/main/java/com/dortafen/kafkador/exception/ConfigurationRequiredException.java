package com.dortafen.kafkador.exception;

/**
 * Thrown when operator input has not been provided via the Setup wizard yet.
 */
public class ConfigurationRequiredException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public ConfigurationRequiredException(String message) {
        super(message);
    }
}
