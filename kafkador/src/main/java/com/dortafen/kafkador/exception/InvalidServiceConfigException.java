package com.dortafen.kafkador.exception;

/**
 * Thrown when a service config fails validation.
 */
public class InvalidServiceConfigException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidServiceConfigException(String message) {
        super(message);
    }
}
