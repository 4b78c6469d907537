package com.dortafen.kafkador.exception;

/**
 * Thrown when the wizard's database setup fails.
 */
public class DatabaseSetupException extends Exception {

    /**
     * Keeps the underlying failure as cause so its stack trace survives.
     */
    public DatabaseSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
