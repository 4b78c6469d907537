/*
 * Checked exception whose single constructor passes a message to Exception.
 */
package com.dortafen.kafkador.exception;

public class KafkaAdminApiException extends Exception {
	public KafkaAdminApiException(String message) {
		super(message);
	}
}
