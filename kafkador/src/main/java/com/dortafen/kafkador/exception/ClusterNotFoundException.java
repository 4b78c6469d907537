/*
 * Checked exception carrying a message; no cause is chained to it.
 */
package com.dortafen.kafkador.exception;

public class ClusterNotFoundException extends Exception {
    public ClusterNotFoundException(String message) {
        super(message);
    }
}
