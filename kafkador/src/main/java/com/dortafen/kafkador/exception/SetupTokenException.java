package com.dortafen.kafkador.exception;

/**
 * Thrown when a setup-token operation fails.
 */
public class SetupTokenException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public SetupTokenException(String message) {
        super(message);
    }
}
