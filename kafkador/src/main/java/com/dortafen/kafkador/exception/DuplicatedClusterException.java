/*
 * Checked exception built from a message, catchable as KafkadorException through its parent class.
 */
package com.dortafen.kafkador.exception;

public class DuplicatedClusterException extends KafkadorException {

    public DuplicatedClusterException(String message) {
        super(message);
    }
	
}
