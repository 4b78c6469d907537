/*
 * Checked exception built from a message alone; callers must declare or catch it.
 */
package com.dortafen.kafkador.exception;

public class ConfigNotFoundException extends Exception {
    public ConfigNotFoundException(String message) {
        super(message);
    }
}
