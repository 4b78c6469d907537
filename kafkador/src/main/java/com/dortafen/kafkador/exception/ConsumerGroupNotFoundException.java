/*
 * Checked exception with one message-only constructor and no added state.
 */
package com.dortafen.kafkador.exception;

public class ConsumerGroupNotFoundException extends Exception {
    public ConsumerGroupNotFoundException(String message) {
        super(message);
    }
}
