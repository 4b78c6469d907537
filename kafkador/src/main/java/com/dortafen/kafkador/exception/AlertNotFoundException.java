/*
 * Checked exception built from a message string, with no cause or extra fields.
 */
package com.dortafen.kafkador.exception;

public class AlertNotFoundException extends Exception {
    public AlertNotFoundException(String message) {
        super(message);
    }
}
