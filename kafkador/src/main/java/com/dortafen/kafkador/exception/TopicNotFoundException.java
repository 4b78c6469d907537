/*
 * Checked exception carrying just a message, with no cause or extra fields.
 */
package com.dortafen.kafkador.exception;

public class TopicNotFoundException extends Exception {
    public TopicNotFoundException(String message) {
        super(message);
    }
}
