package com.dortafen.kafkador.util;

import com.dortafen.kafkador.domain.dto.ConsumerGroupDetailsDto;
import com.dortafen.kafkador.domain.dto.TopicConsumerGroupDto;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;

/** Turns raw group data into {@link ConsumerGroupDetailsDto}. */
public final class ConsumerGroupDetailsCalculator {

  /**
   * Sorts by topic name, then by partition number, so partition 2 comes before partition 10. Sets
   * sorted this way treat entries as equal when both topic and partition match.
   */
  private static final Comparator<TopicPartition> PARTITION_ORDER = Comparator
      .comparing(TopicPartition::topic)
      .thenComparingInt(TopicPartition::partition);

  private ConsumerGroupDetailsCalculator() {
  }

  /**
   * Builds the details of a consumer group.
   *
   * @param group            group as described by the Kafka API.
   * @param committedOffsets committed offsets of partitions in the group, including those
   *                         assigned to nobody.
   * @param endOffsets       log-end offsets (next offset to be written for a particular
   *                         partition) of those partitions.
   */
  public static ConsumerGroupDetailsDto calculate(ConsumerGroupDescription group,
                                                  Map<TopicPartition, OffsetAndMetadata> committedOffsets,
                                                  Map<TopicPartition, Long> endOffsets) {
    // The member that owns each partition, if any.
    final Map<TopicPartition, MemberDescription> owners = new HashMap<>();
    // If two members list the same partition, the member visited later becomes its owner.
    group.members().forEach(member ->
        member.assignment().topicPartitions().forEach(tp -> owners.put(tp, member))
    );

    // Everything the group is known to care about: committed and assigned.
    final Set<TopicPartition> partitions = new TreeSet<>(PARTITION_ORDER);
    // Committed partitions that no one owns are included, and so are owned partitions with no
    // commit. The latter show with an unknown offset and lag.
    committedOffsets.keySet().forEach(partitions::add);
    partitions.addAll(owners.keySet());

    // The TreeMap orders topics by name. Within each topic, partitions keep the set's order.
    final Map<String, List<ConsumerGroupDetailsDto.Partition>> byTopic = partitions.stream()
        .collect(Collectors.groupingBy(
            TopicPartition::topic,
            TreeMap::new,
            Collectors.mapping(
                tp -> partitionRow(tp, committedOffsets.get(tp), endOffsets.get(tp), owners.get(tp)),
                Collectors.toList()
            )
        ));
    // A topic's member count counts distinct owners of its partitions only. Members with nothing
    // on that topic are not counted. The topic's lag is null when no partition on it has a known
    // lag.
    final List<ConsumerGroupDetailsDto.Topic> topics = byTopic.entrySet().stream()
        .map(entry -> new ConsumerGroupDetailsDto.Topic()
            .setName(entry.getKey())
            .setPartitionCount(entry.getValue().size())
            .setMemberCount((int) entry.getValue().stream()
                .map(ConsumerGroupDetailsDto.Partition::getConsumerId)
                .filter(Objects::nonNull)
                .distinct()
                .count())
            .setLag(sumKnown(entry.getValue().stream()
                .map(ConsumerGroupDetailsDto.Partition::getLag)
                .toList()))
            .setPartitions(entry.getValue())
        )
        .toList();

    // A null coordinator and an empty Node are both reported as having no coordinator.
    final Node coordinator = group.coordinator();
    // A blank assignor is reported as null. The member count here covers every member, including
    // members that own no partition.
    return new ConsumerGroupDetailsDto()
        .setId(group.groupId())
        .setState(group.groupState() == null ? null : group.groupState().toString())
        .setType(group.type() == null ? null : group.type().toString())
        .setPartitionAssignor(group.partitionAssignor() == null || group.partitionAssignor().isBlank()
            ? null
            : group.partitionAssignor())
        .setSimpleConsumerGroup(group.isSimpleConsumerGroup())
        .setCoordinatorId(coordinator == null || coordinator.isEmpty() ? null : coordinator.id())
        .setCoordinatorHost(coordinator == null || coordinator.isEmpty() ? null : coordinator.host())
        .setMemberCount(group.members().size())
        .setTopicCount(topics.size())
        .setPartitionCount(partitions.size())
        .setTotalLag(sumKnown(topics.stream()
            .map(ConsumerGroupDetailsDto.Topic::getLag)
            .toList()))
        .setTopics(topics);
  }

  /**
   * One row per group, sorted by group id, for each group that has the topic committed
   * or assigned.
   *
   * @param topic            topic the rows are about.
   * @param groups           groups as described by the Kafka API.
   * @param committedOffsets committed offsets of the groups, by group id.
   * @param endOffsets       log-end offsets (next offset to be written for a particular
   *                         partition) of the partitions of {@code topic}.
   */
  public static List<TopicConsumerGroupDto> forTopic(String topic,
                                                     Collection<ConsumerGroupDescription> groups,
                                                     Map<String, Map<TopicPartition, OffsetAndMetadata>> committedOffsets,
                                                     Map<TopicPartition, Long> endOffsets) {
    // Groups are sorted by id. A group with neither a commit nor an assignment on the topic
    // becomes null and is dropped.
    return groups.stream()
        .sorted(Comparator.comparing(ConsumerGroupDescription::groupId))
        .map(group -> {
          // Offsets committed to another topic say nothing about this one.
          final Map<TopicPartition, OffsetAndMetadata> committed = new HashMap<>();
          // A group missing from the map is treated as having committed nothing. A null offset
          // counts as no commit.
          committedOffsets.getOrDefault(group.groupId(), Map.<TopicPartition, OffsetAndMetadata>of())
              .forEach((tp, offset) -> {
                if (offset != null && tp.topic().equals(topic)) {
                  committed.put(tp, offset);
                }
              });
          // The assignments still span every topic. Only this topic's row is kept, while the
          // member count taken from details is for the whole group.
          final ConsumerGroupDetailsDto details = calculate(group, committed, endOffsets);
          return details.getTopics().stream()
              .filter(t -> t.getName().equals(topic))
              .findFirst()
              .map(t -> new TopicConsumerGroupDto()
                  .setGroupId(details.getId())
                  .setState(details.getState())
                  .setType(details.getType())
                  .setCoordinatorId(details.getCoordinatorId())
                  .setMemberCount(t.getMemberCount())
                  .setGroupMemberCount(details.getMemberCount())
                  .setPartitionCount(t.getPartitionCount())
                  .setLag(t.getLag()))
              .orElse(null);
        })
        .filter(Objects::nonNull)
        .toList();
  }

  private static ConsumerGroupDetailsDto.Partition partitionRow(TopicPartition tp,
                                                                OffsetAndMetadata committed,
                                                                Long endOffset,
                                                                MemberDescription owner) {
    final Long committedOffset = committed == null ? null : committed.offset();
    // Lag is the end offset minus the committed offset, floored at zero. For example, end 100 and
    // committed 95 give 5, while committed 105 gives 0 rather than -5. The lag is null when either
    // offset is unknown.
    final Long lag = committedOffset == null || endOffset == null
        ? null
        : Math.max(0, endOffset - committedOffset);
    return new ConsumerGroupDetailsDto.Partition()
        .setPartition(tp.partition())
        .setCommittedOffset(committedOffset)
        .setEndOffset(endOffset)
        .setLag(lag)
        .setConsumerId(owner == null ? null : owner.consumerId())
        .setClientId(owner == null ? null : owner.clientId())
        .setHost(owner == null ? null : owner.host());
  }

  /** Sum of the known values, or {@code null} when nothing is known about anything. */
  private static Long sumKnown(List<Long> values) {
    final List<Long> known = values.stream().filter(Objects::nonNull).toList();
    // Nulls are skipped: [5, null, 3] gives 8. An all-null or empty list gives null, not 0.
    return known.isEmpty() ? null : known.stream().mapToLong(Long::longValue).sum();
  }

}
