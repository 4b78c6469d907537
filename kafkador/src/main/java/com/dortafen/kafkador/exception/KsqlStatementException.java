package com.dortafen.kafkador.exception;

/**
 * Thrown when a ksqlDB <i>statement execution</i> fails.
 */
public class KsqlStatementException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public KsqlStatementException(String message) {
        super(message);
    }
}
