package com.dortafen.kafkador.exception;

/**
 * Thrown when a consumer-group offset reset is invalid or fails at the broker.
 */
public class InvalidOffsetResetException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidOffsetResetException(String message) {
        super(message);
    }
}
