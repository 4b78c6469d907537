package com.dortafen.kafkador.util;

import com.dortafen.kafkador.domain.dto.OffsetResetResultDto;
import com.dortafen.kafkador.domain.options.OffsetResetTarget;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;

/**
 * Works out where each partition of a group lands when its offsets are reset, against
 * the offsets the log holds now.
 */
public final class OffsetResetPlanner {

  private OffsetResetPlanner() {
  }

  /**
   * The offsets of one partition: where the group is, where the log lies, and the offset
   * at the timestamp asked for.
   *
   * @param current     the offset the group has committed, or {@code null}.
   * @param earliest    the earliest offset the log still holds.
   * @param latest      the next offset to be written.
   * @param atTimestamp the first offset whose record is no older than the timestamp asked
   *                    for, or {@code null} when nothing in the log is that new.
   */
  public record PartitionOffsets(Long current, long earliest, long latest, Long atTimestamp) {
  }

  /**
   * The change each partition would get, in topic and partition order. An offset asked
   * for is clamped to the offsets the log holds.
   *
   * @param target  the point every partition is reset to.
   * @param offset  the offset asked for, for {@link OffsetResetTarget#OFFSET}; ignored
   *                otherwise.
   * @param offsets the offsets of each partition to reset.
   */
  public static List<OffsetResetResultDto.Change> plan(OffsetResetTarget target,
                                                       Long offset,
                                                       Map<TopicPartition, PartitionOffsets> offsets) {
    // Changes are listed by topic name, then by partition number.
    return offsets.entrySet().stream()
        .sorted(Comparator.comparing((Map.Entry<TopicPartition, PartitionOffsets> e) ->
            e.getKey().topic()
        ).thenComparingInt(e -> e.getKey().partition()))
        .map(e -> change(target, offset, e.getKey(), e.getValue()))
        .toList();
  }

  private static OffsetResetResultDto.Change change(OffsetResetTarget target,
                                                    Long offset,
                                                    TopicPartition tp,
                                                    PartitionOffsets log) {
    String note = null;
    final long newOffset;
    switch (target) {
      case EARLIEST -> newOffset = log.earliest();
      case LATEST -> newOffset = log.latest();
      case TIMESTAMP -> {
        // When no record is that new, the partition moves to the end, where it will read only
        // records written after the reset.
        newOffset = log.atTimestamp() == null ? log.latest() : log.atTimestamp();
        if (log.atTimestamp() == null) {
          note = "Nothing written since then; moved to the end";
        }
      }
      case OFFSET -> {
        // The offset must be set for this target, because it is unboxed here. It is clamped into
        // [earliest, latest]. For example, with earliest 50 and latest 200, 10 becomes 50, 300
        // becomes 200, and 120 stays 120.
        newOffset = Math.max(log.earliest(), Math.min(log.latest(), offset));
        if (offset < log.earliest()) {
          note = "Offset " + offset + " was deleted; moved to the earliest, " + log.earliest();
        } else if (offset > log.latest()) {
          note = "Offset " + offset + " is past the end; moved to the end, " + log.latest();
        }
      }
      // Any target not handled above is refused.
      default -> throw new IllegalArgumentException("Unknown reset target " + target);
    }
    // Lag after the reset is latest minus the new offset, floored at zero. For example, latest 200
    // and new 150 give 50. The current offset stays null for a partition with no commit.
    return new OffsetResetResultDto.Change()
        .setTopic(tp.topic())
        .setPartition(tp.partition())
        .setCurrentOffset(log.current())
        .setNewOffset(newOffset)
        .setEndOffset(log.latest())
        .setLagAfter(Math.max(0, log.latest() - newOffset))
        .setNote(note);
  }

}
