/*
 * Checked exception whose one constructor takes just a message text.
 */
package com.dortafen.kafkador.exception;

public class SchemaRegistryApiException extends Exception {
    public SchemaRegistryApiException(String message) {
        super(message);
    }
}
