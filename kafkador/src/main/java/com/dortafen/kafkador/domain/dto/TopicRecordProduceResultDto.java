/*
 * Carries the partition, offset and timestamp reported for a produced record.
 */
package com.dortafen.kafkador.domain.dto;

public record TopicRecordProduceResultDto(int partition, long offset, long timestamp) {
}
