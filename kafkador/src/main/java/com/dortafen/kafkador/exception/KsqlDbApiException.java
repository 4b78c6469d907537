/*
 * Checked exception built from a message string, with no added state.
 */
package com.dortafen.kafkador.exception;

public class KsqlDbApiException extends Exception {
    public KsqlDbApiException(String message) {
        super(message);
    }
}
