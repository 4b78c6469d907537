/*
 * Reports an offset reset: whether it was applied, why it may have been blocked, and one Change
 * per partition with its current, new and end offsets.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class OffsetResetResultDto {

    private boolean applied;

    private String blockedReason;

    private List<Change> changes = new ArrayList<>();

    @Data
    @Accessors(chain = true)
    @NoArgsConstructor
    public static class Change {
        private String topic;
        private int partition;
        /**
         * Boxed, so it can be null, unlike the primitive offsets below, which default to 0.
         */
        private Long currentOffset;
        private long newOffset;
        private long endOffset;
        private long lagAfter;
        private String note;
    }
}
