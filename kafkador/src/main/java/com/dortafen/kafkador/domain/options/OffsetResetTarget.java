package com.dortafen.kafkador.domain.options;

/** Where a consumer group rewind should place its offsets. */
public enum OffsetResetTarget {
    /** Rewind to the oldest offset still available in each partition. */
    EARLIEST,
    /** Move to the end of each partition, skipping the backlog. */
    LATEST,
    /** Rewind to the first offsets at or after a moment in time. */
    TIMESTAMP,
    /** Set every partition of the selected topics to one offset value. */
    OFFSET
}
