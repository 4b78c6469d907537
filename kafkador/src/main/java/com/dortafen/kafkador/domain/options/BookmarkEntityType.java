package com.dortafen.kafkador.domain.options;

/**
 * What a saved browse bookmark points at.
 */
public enum BookmarkEntityType {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    TOPIC, BROKER, CONSUMER_GROUP,
    /** ksqlDB source streams. */
    KSQL_STREAM,
    /** ksqlDB source tables. */
    KSQL_TABLE,
    /** A persistent ksqlDB query. */
    KSQL_QUERY
}
