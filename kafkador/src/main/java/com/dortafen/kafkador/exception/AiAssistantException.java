/*
 * Checked exception that carries just a message and no cause.
 */
package com.dortafen.kafkador.exception;

public class AiAssistantException extends Exception {
    public AiAssistantException(String message) {
        super(message);
    }
}
