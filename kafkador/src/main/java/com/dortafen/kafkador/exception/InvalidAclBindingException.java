package com.dortafen.kafkador.exception;

/**
 * Thrown when a requested ACL binding is structurally invalid before it is ever sent to
 * the Kafka Admin API - e.g. a required field is blank, or a field builder rejects its value.
 */
public class InvalidAclBindingException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidAclBindingException(String message) {
        super(message);
    }
}
