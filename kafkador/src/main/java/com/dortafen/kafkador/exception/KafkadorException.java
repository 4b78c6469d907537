/*
 * Checked exception carrying a message; DuplicatedClusterException extends it, so catching this
 * catches both.
 */
package com.dortafen.kafkador.exception;

public class KafkadorException extends Exception {

    public KafkadorException(String message) {
        super(message);
    }
	
}
