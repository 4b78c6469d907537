/*
 * Mutable holder describing one consumer group, with its state, coordinator and counts, plus a
 * nested list of topics that each hold their partitions; it computes nothing, so each value is
 * whatever the caller sets.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * No field is final, so this yields a no-argument constructor, and chained setters return this so
 * an instance can be filled in one expression.
 */
@RequiredArgsConstructor
@Data
@EqualsAndHashCode
@ToString
@Accessors( chain = true )
@FieldDefaults( level = AccessLevel.PRIVATE )
public class ConsumerGroupDetailsDto {
    String id;

    String state;

    String type;
    String partitionAssignor;
    Boolean simpleConsumerGroup;

    Integer coordinatorId;
    String coordinatorHost;

    Integer memberCount;
    Integer topicCount;
    Integer partitionCount;
    /**
     * Boxed types leave any field null until set.
     */
    Long totalLag;

    List<Topic> topics;

    @Data
    @Accessors( chain = true )
    @FieldDefaults( level = AccessLevel.PRIVATE )
    public static class Topic {
        String name;
        Integer partitionCount;
        Integer memberCount;
        Long lag;
        // partition info.
        List<Partition> partitions;
    }

    @Data
    @Accessors( chain = true )
    @FieldDefaults( level = AccessLevel.PRIVATE )
    public static class Partition {
        /**
         * Partition number within its topic.
         */
        Integer partition;
        Long committedOffset;
        Long endOffset;
        Long lag;
        // member info.
        String consumerId;
        String clientId;
        String host;
    }
}
