package com.dortafen.kafkador.exception;

/**
 * Thrown when an action needs the Kafka authorizer (managing ACLs) but the cluster
 * can't provide it.
 */
public class AuthorizerNotConfiguredException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public AuthorizerNotConfiguredException(String message) {
        super(message);
    }
}
