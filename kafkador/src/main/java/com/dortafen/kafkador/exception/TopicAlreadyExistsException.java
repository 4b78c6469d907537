/*
 * Checked exception with a message and no cause; callers must catch or declare it.
 */
package com.dortafen.kafkador.exception;

public class TopicAlreadyExistsException extends Exception {
    public TopicAlreadyExistsException(String message) {
        super(message);
    }
}
