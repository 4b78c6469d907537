package com.dortafen.kafkador.exception;

/**
 * Thrown when the access settings given for a cluster can't reach it - e.g. the wrong
 * truststore password, an untrusted certificate, or a credential set that doesn't match
 * the cluster's allowed auth methods.
 */
public class InvalidAccessSettingsException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidAccessSettingsException(String message) {
        super(message);
    }
}
