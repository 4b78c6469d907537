package com.dortafen.kafkador.exception;

/**
 * Thrown when a produce request carries input that cannot be encoded as the requested
 * format - e.g. "abc" for INT, malformed JSON, or Base64 text with stray characters.
 */
public class InvalidRecordRequestException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidRecordRequestException(String message) {
        super(message);
    }
}
