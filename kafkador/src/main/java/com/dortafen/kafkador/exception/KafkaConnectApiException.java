/*
 * Checked exception holding a message only; no cause is attached.
 */
package com.dortafen.kafkador.exception;

public class KafkaConnectApiException extends Exception {
    public KafkaConnectApiException(String message) {
        super(message);
    }
}
