package com.dortafen.kafkador.exception;

/**
 * Thrown when the wizard attempts to reconfigure an already-configured database.
 */
public class DatabaseAlreadyConfiguredException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public DatabaseAlreadyConfiguredException(String message) {
        super(message);
    }
}
