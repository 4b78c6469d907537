package com.dortafen.kafkador.exception;

/**
 * Thrown when a request reaches a cluster-scoped endpoint for a cluster whose
 * credentials have not been entered yet.
 */
public class ClusterCredentialsRequiredException extends Exception {

    /** Error code sent to the UI. */
    public static final String CODE = "CREDENTIALS_REQUIRED";

    /**
     * Carries only a message; every instance shares the same CODE value.
     */
    public ClusterCredentialsRequiredException(String message) {
        super(message);
    }
}
