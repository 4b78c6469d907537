/*
 * Checked exception whose single constructor takes just a message text.
 */
package com.dortafen.kafkador.exception;

public class BrokerNotFoundException extends Exception {
    public BrokerNotFoundException(String message) {
        super(message);
    }
}
