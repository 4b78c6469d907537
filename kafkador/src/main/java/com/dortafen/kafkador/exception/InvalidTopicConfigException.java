/*
 * Checked exception carrying just a message, with no cause or extra fields.
 */
package com.dortafen.kafkador.exception;

public class InvalidTopicConfigException extends Exception {
	public InvalidTopicConfigException(String message) {
		super(message);
	}
}
