package com.dortafen.kafkador.exception;

/**
 * Thrown when the session has no open connection to a cluster. Unchecked, since the callers of the
 * active connection don't declare it.
 */
public class ConnectionSessionExpiredException extends RuntimeException {

    public ConnectionSessionExpiredException(String message) {
        super(message);
    }
}
