/*
 * Carries a request to move consumer offsets for one topic, listing the partitions, the kind of
 * target, and an optional timestamp or offset; Lombok makes setters return this, so calls can be
 * chained.
 */
package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.domain.options.OffsetResetTarget;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class OffsetResetRequestDto {

    private String topic;

    private List<Integer> partitions = new ArrayList<>();

    @NotNull(message = "Choose where to reset the offsets to")
    private OffsetResetTarget target;

    private Long timestamp;

    @PositiveOrZero(message = "The offset can't be negative")
    private Long offset;

    /** Defaults to a dry run. */
    private boolean dryRun = true;

}
