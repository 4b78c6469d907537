package com.dortafen.kafkador.exception;

/**
 * Thrown when the security settings declared for a cluster can't reach it - e.g. the wrong
 * truststore password, an untrusted certificate, or a credential set that doesn't match
 * the cluster's allowed auth methods.
 */
public class InvalidClusterSecurityException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidClusterSecurityException(String message) {
        super(message);
    }
}
