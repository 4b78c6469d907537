package com.dortafen.kafkador.domain.options;

/**
 * Turns a raw Kafka record component (the key or the value) into displayable text.
 */
@FunctionalInterface
public interface RecordDecoder {

    /** @return the text form of the record bytes */
    String decode(byte[] bytes);

}
