/*
 * Checked exception holding a message only; callers must catch or declare it.
 */
package com.dortafen.kafkador.exception;

public class AiChatSessionNotFoundException extends Exception {
    public AiChatSessionNotFoundException(String message) {
        super(message);
    }
}
