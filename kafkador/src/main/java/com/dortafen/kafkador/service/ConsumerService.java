/*
 * Reads and changes Kafka consumer group state through an Admin client that ConnectionService
 * supplies for each cluster. The three read methods fetch group descriptions, committed offsets
 * and latest offsets, then hand them to DtoMapper or ConsumerGroupDetailsCalculator to shape the
 * reply. resetOffsets validates the request, settles which partitions to move, gathers committed,
 * earliest, latest and optional timestamp offsets, lets OffsetResetPlanner compute the new
 * offsets, and writes them only when it is not a dry run and the group has no members. Admin
 * failures are turned into the domain exceptions, while a ConnectionSessionExpiredException passes
 * through unchanged. The only state held is the injected ConnectionService.
 */
package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.ConsumerGroup;
import com.dortafen.kafkador.domain.dto.ConsumerGroupDetailsDto;
import com.dortafen.kafkador.domain.dto.OffsetResetRequestDto;
import com.dortafen.kafkador.domain.dto.OffsetResetResultDto;
import com.dortafen.kafkador.domain.dto.TopicConsumerGroupDto;
import com.dortafen.kafkador.domain.options.OffsetResetTarget;
import com.dortafen.kafkador.exception.ConnectionSessionExpiredException;
import com.dortafen.kafkador.exception.ConsumerGroupNotFoundException;
import com.dortafen.kafkador.exception.InvalidOffsetResetException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.exception.TopicNotFoundException;
import com.dortafen.kafkador.util.ConsumerGroupDetailsCalculator;
import com.dortafen.kafkador.util.DtoMapper;
import com.dortafen.kafkador.util.OffsetResetPlanner;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.GroupType;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.errors.GroupIdNotFoundException;
import org.apache.kafka.common.errors.GroupNotEmptyException;
import org.apache.kafka.common.errors.UnknownMemberIdException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.springframework.stereotype.Service;

/**
 * The bean is registered under the explicit name "ConsumerService", and Lombok generates the
 * constructor that injects the final field below.
 */
@Service("ConsumerService")
@Slf4j
@RequiredArgsConstructor
public class ConsumerService {

    /** Bound on each Kafka admin call. */
    private static final long ADMIN_TIMEOUT_SECONDS = 15;

    /**
     * Source of the Admin client for a cluster id; every public method asks it afresh on each call
     * instead of caching a client.
     */
    private final ConnectionService connectionService;

    /**
     * Makes two round trips: it lists every group id, then describes them all in one call. Unlike
     * the other methods it waits with plain get(), so these calls are not bounded by
     * ADMIN_TIMEOUT_SECONDS.
     */
    public Collection<ConsumerGroup> getConsumerGroups(String clusterId) throws KafkaAdminApiException {
        try {
            Admin adminClient = connectionService.getAdminClient(clusterId)
                    .getAdmin();

            KafkaFuture<Collection<ConsumerGroupListing>> consumersFuture = adminClient
                    .listConsumerGroups()
                    .all();

            KafkaFuture<Map<String, ConsumerGroupDescription>> consumerDescribedFuture = adminClient
                    .describeConsumerGroups(
                            consumersFuture.get()
                                    .stream()
                                    .map(ConsumerGroupListing::groupId)
                                    .collect(Collectors.toList()))
                    .all();

            return consumerDescribedFuture.get()
                    .values()
                    .stream()
                    .map(DtoMapper::consumerGroupDescriptionMapper)
                    .collect(Collectors.toList());

        } catch(ConnectionSessionExpiredException e) {
            // Rethrown on its own so the generic catch below does not wrap it into a
            // KafkaAdminApiException.
            throw e;
        } catch(Exception e) {
            log.error("Failed to list consumer groups for cluster {}", clusterId, e);
            // Every other failure, including interruption and ExecutionException, becomes a
            // KafkaAdminApiException carrying only the message; the full stack trace goes to the
            // log line above.
            throw new KafkaAdminApiException("Error initializing or using AdminClient: " + e.getMessage());
        }
    }

    /**
     * Committed offset, end offset and lag of every partition a group follows or
     * owns.
     */
    public ConsumerGroupDetailsDto getConsumerGroupDetails(String clusterId, String groupId)
            throws KafkaAdminApiException, ConsumerGroupNotFoundException {
        try {
            Admin adminClient = connectionService.getAdminClient(clusterId).getAdmin();

            // An unknown group can come back either as a description in the DEAD state or as a
            // failed future with GroupIdNotFoundException; both cases end in
            // ConsumerGroupNotFoundException.
            ConsumerGroupDescription group = await(adminClient.describeConsumerGroups(List.of(groupId))
                    .describedGroups().get(groupId));

            if(group.groupState() == GroupState.DEAD) {
                throw new ConsumerGroupNotFoundException("Consumer group '" + groupId + "' does not exist");
            }

            Map<TopicPartition, OffsetAndMetadata> committed =
                    new HashMap<>(await(adminClient.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata()));

            // Takes the union of committed partitions and partitions assigned to members, so an
            // assigned partition that has never committed still gets an end offset. Example:
            // committed {t-0} and a member assigned {t-0, t-1} gives {t-0, t-1}.
            Set<TopicPartition> partitions = new HashSet<>(committed.keySet());
            group.members().forEach(m -> partitions.addAll(m.assignment().topicPartitions()));

            return ConsumerGroupDetailsCalculator.calculate(group, committed, endOffsets(adminClient, partitions));
        } catch(ConnectionSessionExpiredException | ConsumerGroupNotFoundException e) {
            throw e;
        } catch(ExecutionException e) {
            // The cause is checked because await surfaces broker errors wrapped in
            // ExecutionException.
            if(e.getCause() instanceof GroupIdNotFoundException) {
                throw new ConsumerGroupNotFoundException("Consumer group '" + groupId + "' does not exist");
            }
            log.error("Failed to describe consumer group {} on cluster {}", groupId, clusterId, e);
            throw new KafkaAdminApiException("Error initializing or using AdminClient: " + e.getMessage());
        } catch(Exception e) {
            log.error("Failed to describe consumer group {} on cluster {}", groupId, clusterId, e);
            throw new KafkaAdminApiException("Error initializing or using AdminClient: " + e.getMessage());
        }
    }

    /**
     * The consumer groups of a topic, with their offsets on its partitions.
     */
    public List<TopicConsumerGroupDto> getTopicConsumerGroups(String clusterId, String topic)
            throws KafkaAdminApiException, TopicNotFoundException {
        try {
            Admin adminClient = connectionService.getAdminClient(clusterId).getAdmin();

            // A missing topic fails this future with UnknownTopicOrPartitionException, which the
            // ExecutionException catch below maps to TopicNotFoundException.
            TopicDescription description = await(adminClient.describeTopics(List.of(topic)).allTopicNames()).get(topic);

            List<TopicPartition> partitions = description.partitions().stream()
                    .map(p -> new TopicPartition(topic, p.partition()))
                    .toList();

            // Every group in the cluster is listed here, not only those that consume this topic.
            List<String> groupIds = await(adminClient.listConsumerGroups().all()).stream()
                    .map(ConsumerGroupListing::groupId)
                    .toList();

            // Returning early avoids the describe and offset calls when there are no groups to ask
            // about.
            if(groupIds.isEmpty()) {
                return List.of();
            }

            Map<String, ConsumerGroupDescription> groups = await(adminClient.describeConsumerGroups(groupIds).all());

            // One spec is shared by every group, so committed offsets are fetched only for this
            // topic's partitions.
            ListConsumerGroupOffsetsSpec spec = new ListConsumerGroupOffsetsSpec().topicPartitions(partitions);
            Map<String, Map<TopicPartition, OffsetAndMetadata>> committed = await(adminClient
                    .listConsumerGroupOffsets(groupIds.stream().collect(Collectors.toMap(g -> g, g -> spec)))
                    .all());

            return ConsumerGroupDetailsCalculator.forTopic(
                    topic,
                    groups.values(),
                    committed,
                    endOffsets(adminClient, new HashSet<>(partitions)));
        } catch(ConnectionSessionExpiredException e) {
            throw e;
        } catch(ExecutionException e) {
            if(e.getCause() instanceof UnknownTopicOrPartitionException) {
                throw new TopicNotFoundException("Topic '" + topic + "' does not exist");
            }
            log.error("Failed to list the consumer groups of topic {} on cluster {}", topic, clusterId, e);
            throw new KafkaAdminApiException("Error initializing or using AdminClient: " + e.getMessage());
        } catch(Exception e) {
            log.error("Failed to list the consumer groups of topic {} on cluster {}", topic, clusterId, e);
            throw new KafkaAdminApiException("Error initializing or using AdminClient: " + e.getMessage());
        }
    }

    /**
     * Fetches the latest offset of each partition with a single request. Each partition's future
     * is then awaited on its own, so one failing partition is dropped instead of failing the whole
     * lookup. An empty set returns an empty map without any broker call.
     */
    private Map<TopicPartition, Long> endOffsets(Admin adminClient, Set<TopicPartition> partitions) {
        if(partitions.isEmpty()) {
            return Map.of();
        }

        Map<TopicPartition, OffsetSpec> request = new HashMap<>();
        partitions.forEach(tp -> request.put(tp, OffsetSpec.latest()));

        ListOffsetsResult result = adminClient.listOffsets(request);

        Map<TopicPartition, Long> offsets = new HashMap<>();
        for(TopicPartition tp : partitions) {
            try {
                offsets.put(tp, await(result.partitionResult(tp)).offset());
            } catch(Exception e) {
                // A partition without an end offset is left out.
                log.debug("No end offset for {}: {}", tp, e.getMessage());
            }
        }
        return offsets;
    }

    /**
     * Waits at most ADMIN_TIMEOUT_SECONDS. A timeout throws TimeoutException, which callers'
     * generic catch turns into KafkaAdminApiException, while broker errors arrive as
     * ExecutionException for the cause checks.
     */
    private static <T> T await(KafkaFuture<T> future) throws Exception {
        return future.get(ADMIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Set the offsets of a group, of one topic's partitions, or of selected
     * partitions. A dry run only returns the planned changes.
     */
    public OffsetResetResultDto resetOffsets(String clusterId, String groupId, OffsetResetRequestDto request)
            throws KafkaAdminApiException, InvalidOffsetResetException, TopicNotFoundException {
        // Runs before the try block, so its InvalidOffsetResetException reaches the caller
        // directly and no admin call is made for a malformed request.
        validate(request);

        try {
            Admin adminClient = connectionService.getAdminClient(clusterId).getAdmin();

            ConsumerGroupDescription group;
            try {
                group = await(adminClient.describeConsumerGroups(List.of(groupId))
                        .describedGroups().get(groupId));
            } catch(ExecutionException e) {
                // Causes other than an unknown group are rethrown to the outer ExecutionException
                // handler.
                if(!(e.getCause() instanceof GroupIdNotFoundException)) {
                    throw e;
                }
                // The failing form of an unknown group stands for the DEAD form: no members.
                group = new ConsumerGroupDescription(groupId, false, List.of(), "", GroupType.CLASSIC,
                        GroupState.DEAD, null, Set.of(), Optional.empty(), Optional.empty());
            }

            // A group Kafka has forgotten has no committed offsets, not an error.
            Map<TopicPartition, OffsetAndMetadata> committed = group.groupState() == GroupState.DEAD
                    ? Map.of()
                    : await(adminClient.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata());

            // May throw InvalidOffsetResetException for a bad partition or an empty result, and an
            // ExecutionException for a missing topic.
            Set<TopicPartition> partitions = resetPartitions(adminClient, group, committed, request);

            // Earliest and latest offsets are fetched for every target so the planner can use
            // them; this lookup fails as a whole if any single partition fails.
            Map<TopicPartition, Long> earliest = offsets(adminClient, partitions, OffsetSpec.earliest());
            Map<TopicPartition, Long> latest = offsets(adminClient, partitions, OffsetSpec.latest());

            // Only a TIMESTAMP target needs the extra broker lookup; for other targets the map
            // stays empty, so each partition gets a null timestamp offset.
            Map<TopicPartition, Long> atTimestamp = request.getTarget() == OffsetResetTarget.TIMESTAMP
                    ? offsets(adminClient, partitions, OffsetSpec.forTimestamp(request.getTimestamp()))
                    : Map.of();

            Map<TopicPartition, OffsetResetPlanner.PartitionOffsets> current = new HashMap<>();
            for(TopicPartition tp : partitions) {
                // A partition the group has never committed on gets a null current offset.
                OffsetAndMetadata offset = committed.get(tp);
                Long at = atTimestamp.get(tp);
                current.put(tp, new OffsetResetPlanner.PartitionOffsets(
                        offset == null ? null : offset.offset(),
                        earliest.get(tp),
                        latest.get(tp),
                        // A negative offset means no message is at or after the timestamp.
                        at == null || at < 0 ? null : at));
            }

            // The plan is computed even when members block the reset, so a dry run on an active
            // group still shows the planned changes alongside the reason.
            OffsetResetResultDto result = new OffsetResetResultDto()
                    .setChanges(OffsetResetPlanner.plan(request.getTarget(), request.getOffset(), current))
                    // Kafka only changes the offsets of a group without active members,
                    // so stop before asking for it.
                    .setBlockedReason(group.members().isEmpty()
                            ? null
                            : activeMembers(groupId, group.members().size()));

            // The dry-run return comes before the blocked check, so previews work on groups that
            // still have members.
            if(request.isDryRun()) {
                return result;
            }
            if(result.getBlockedReason() != null) {
                throw new InvalidOffsetResetException(result.getBlockedReason());
            }

            // The new offsets are written without commit metadata.
            Map<TopicPartition, OffsetAndMetadata> moved = result.getChanges().stream()
                    .collect(Collectors.toMap(
                            c -> new TopicPartition(c.getTopic(), c.getPartition()),
                            c -> new OffsetAndMetadata(c.getNewOffset())));

            // If members join between the describe and this call, the broker error is caught below
            // as GroupNotEmptyException or UnknownMemberIdException.
            await(adminClient.alterConsumerGroupOffsets(groupId, moved).all());

            log.info("Reset {} offsets of consumer group {} on cluster {} to {}",
                    moved.size(), groupId, clusterId, request.getTarget());
            // The setters chain, so this marks the same result object as applied and returns it.
            return result.setApplied(true);
        } catch(ConnectionSessionExpiredException | InvalidOffsetResetException | TopicNotFoundException e) {
            throw e;
        } catch(ExecutionException e) {
            if(e.getCause() instanceof GroupNotEmptyException || e.getCause() instanceof UnknownMemberIdException) {
                // The member count is unknown here, so -1 makes the message read "has active
                // members" without a number.
                throw new InvalidOffsetResetException(activeMembers(groupId, -1));
            }
            if(e.getCause() instanceof UnknownTopicOrPartitionException) {
                throw new TopicNotFoundException("Topic '" + request.getTopic() + "' does not exist");
            }
            log.error("Failed to reset the offsets of consumer group {} on cluster {}", groupId, clusterId, e);
            // Uses the cause's message because the ExecutionException wrapper adds nothing useful
            // for the user.
            throw new KafkaAdminApiException("Error resetting offsets: " + e.getCause().getMessage());
        } catch(Exception e) {
            log.error("Failed to reset the offsets of consumer group {} on cluster {}", groupId, clusterId, e);
            throw new KafkaAdminApiException("Error resetting offsets: " + e.getMessage());
        }
    }

    /**
     * Checks that each target carries its value and that single partitions come with a topic.
     * getPartitions() must not be null, since isEmpty() is called on it. Example: a blank topic "
     * " with partitions [0] is rejected.
     */
    private static void validate(OffsetResetRequestDto request) throws InvalidOffsetResetException {
        if(request.getTarget() == OffsetResetTarget.TIMESTAMP && request.getTimestamp() == null) {
            throw new InvalidOffsetResetException("Choose the date and time to reset the offsets to.");
        }
        if(request.getTarget() == OffsetResetTarget.OFFSET && request.getOffset() == null) {
            throw new InvalidOffsetResetException("Enter the offset to reset to.");
        }
        if((request.getTopic() == null || request.getTopic().isBlank()) && !request.getPartitions().isEmpty()) {
            throw new InvalidOffsetResetException("Choose a topic to reset single partitions of.");
        }
    }

    /**
     * With a topic, the request is checked against the topic's real partitions and either the
     * named ones or all of them are returned. Without a topic, the union of committed and assigned
     * partitions is used. For a DEAD group both are empty, so a topic must be given.
     */
    private static Set<TopicPartition> resetPartitions(
            Admin adminClient,
            ConsumerGroupDescription group,
            Map<TopicPartition, OffsetAndMetadata> committed,
            OffsetResetRequestDto request) throws Exception {
        String topic = request.getTopic();
        if(topic != null && !topic.isBlank()) {
            TopicDescription description = await(adminClient.describeTopics(List.of(topic)).allTopicNames()).get(topic);
            Set<Integer> existing = description.partitions().stream()
                    .map(TopicPartitionInfo::partition)
                    .collect(Collectors.toSet());

            // Example: a topic with partitions 0, 1, 2 and a request for [5] fails here; a request
            // for [2] yields {t-2}, and an empty request yields all three.
            for(Integer partition : request.getPartitions()) {
                if(!existing.contains(partition)) {
                    throw new InvalidOffsetResetException("Topic '" + topic + "' has no partition " + partition + ".");
                }
            }

            // The result is built from the topic's existing partitions, so duplicates in the
            // request cannot produce duplicate entries.
            return existing.stream()
                    .filter(p -> request.getPartitions().isEmpty() || request.getPartitions().contains(p))
                    .map(p -> new TopicPartition(topic, p))
                    .collect(Collectors.toSet());
        }

        Set<TopicPartition> partitions = new HashSet<>(committed.keySet());
        group.members().forEach(m -> partitions.addAll(m.assignment().topicPartitions()));
        // Without this check the planner would receive no partitions and the reset would silently
        // do nothing.
        if(partitions.isEmpty()) {
            throw new InvalidOffsetResetException(
                    "The group has no committed offsets yet; choose a topic to set them on.");
        }
        return partitions;
    }

    /**
     * Unlike endOffsets, this awaits all() and fails the whole lookup if any partition fails; the
     * same spec is applied to every partition.
     */
    private static Map<TopicPartition, Long> offsets(Admin adminClient, Set<TopicPartition> partitions, OffsetSpec spec)
            throws Exception {
        Map<TopicPartition, OffsetSpec> request = new HashMap<>();
        partitions.forEach(tp -> request.put(tp, spec));

        return await(adminClient.listOffsets(request).all()).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().offset()));
    }

    /**
     * Renders the member count into the message. Example: 1 gives "has 1 active member", 3 gives
     * "has 3 active members", and 0 or -1 gives "has active members".
     */
    private static String activeMembers(String groupId, int count) {
        String who = count > 0 ? count + (count == 1 ? " active member" : " active members") : "active members";
        return "Consumer group '" + groupId + "' has " + who
                + ". Kafka only changes the offsets of a group with none: stop its consumers, then reset.";
    }
}
