package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.TopicRecordDto;
import com.dortafen.kafkador.domain.dto.TopicRecordSearchRequestDto;
import com.dortafen.kafkador.domain.dto.TopicRecordSearchRequestDto.SeekType;
import com.dortafen.kafkador.domain.dto.TopicRecordSearchResultDto;
import com.dortafen.kafkador.domain.options.RecordDecoder;
import com.dortafen.kafkador.exception.ConnectionSessionExpiredException;
import com.dortafen.kafkador.exception.InvalidRecordRequestException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.exception.TopicNotFoundException;
import com.dortafen.kafkador.service.registry.SchemaRegistryRecordDecoders;
import com.dortafen.kafkador.util.RecordFilterMatcher;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.stereotype.Service;

/**
 * Searches the records of a topic with a short-lived Kafka consumer, opened on the active connection
 * for the duration of the request and closed immediately after. Bytes are decoded by the chosen
 * {@link RecordDecoder} for the key and the value, and the scanned records can be filtered. The start
 * offset per partition depends on the seek type, and the number of records scanned is bounded so a
 * request stays responsive on large topics.
 */
@Slf4j
@Service("TopicRecordService")
@AllArgsConstructor
public class TopicRecordService {

    /** Hard cap on the number of records read from the brokers for a single search request. */
    static final int MAX_SCAN = 10_000;

    /** Hard cap on a search request's scan time, and on the consumer's metadata and offset lookups. */
    static final Duration MAX_DURATION = Duration.ofSeconds(10);

    /**
     * Each poll waits at most this long, so the record and deadline checks run at least every half
     * second. A scan can therefore overrun MAX_DURATION by about one poll.
     */
    static final Duration POLL_TIMEOUT = Duration.ofMillis(500);

    /** Decoded text is truncated to this many characters. */
    static final int MAX_TEXT_LENGTH = 100_000;

    private final ConnectionService connectionService;

    private final SchemaRegistryRecordDecoders recordDecoders;

    /**
     * Reads the records of the topic matching the request and returns them, ordered per the seek type.
     *
     * @param topic   the topic to read
     * @param request the seek position, record count, partitions and filters
     * @return the matching records and whether a bound cut the search short
     * @throws KafkaAdminApiException       if the consumer cannot be created or reading fails for another reason
     * @throws TopicNotFoundException       if the topic does not exist
     * @throws InvalidRecordRequestException if the request carries an unusable partition, offset or timestamp
     */
    public TopicRecordSearchResultDto search(String topic, TopicRecordSearchRequestDto request)
            throws KafkaAdminApiException, TopicNotFoundException, InvalidRecordRequestException {
        // Decoders are resolved per topic and cluster before the consumer is opened.
        String clusterId = connectionService.getActiveConnection().getClusterId();
        RecordDecoder keyDecoder = recordDecoders.decoder(request.getKeySerde(), topic, clusterId);
        RecordDecoder valueDecoder = recordDecoders.decoder(request.getValueSerde(), topic, clusterId);
        try (Consumer<byte[], byte[]> consumer = createConsumer()) {
            return search(consumer, topic, request, keyDecoder, valueDecoder);
        } catch (ConnectionSessionExpiredException | TopicNotFoundException | InvalidRecordRequestException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to read records of topic {}", topic, e);
            throw new KafkaAdminApiException("Error reading records: " + e.getMessage());
        }
    }

    /**
     * As {@link #search(Consumer, String, TopicRecordSearchRequestDto, RecordDecoder, RecordDecoder)},
     * decoding with the request's own serdes.
     */
    TopicRecordSearchResultDto search(Consumer<byte[], byte[]> consumer, String topic, TopicRecordSearchRequestDto request)
            throws TopicNotFoundException, InvalidRecordRequestException {
        // The request's serdes are used directly as decoders, without the registry lookup that the
        // public search performs.
        return search(consumer, topic, request, request.getKeySerde(), request.getValueSerde());
    }

    /**
     * Seeks each partition to read per the request's seek type, scans up to the end offsets — bounded by
     * {@link #MAX_SCAN} and {@link #MAX_DURATION} — and returns the selected matching records, decoding with
     * the given decoders.
     */
    TopicRecordSearchResultDto search(Consumer<byte[], byte[]> consumer, String topic, TopicRecordSearchRequestDto request,
                                      RecordDecoder keyDecoder, RecordDecoder valueDecoder)
            throws TopicNotFoundException, InvalidRecordRequestException {
        // Both checks run before any broker call. The timestamp check also keeps a null out of
        // Collectors.toMap in timestampOffsets, which throws on null values.
        if (request.getSeekType() == SeekType.OFFSET && request.getOffset() == null) {
            throw new InvalidRecordRequestException("An offset is required to read from an offset");
        }
        if (request.getSeekType() == SeekType.TIMESTAMP && request.getTimestamp() == null) {
            throw new InvalidRecordRequestException("A timestamp is required to read from a point in time");
        }

        List<TopicPartition> partitions = resolvePartitions(consumer, topic, request.getPartitions());
        Map<TopicPartition, Long> begin = consumer.beginningOffsets(partitions, MAX_DURATION);
        // The end offsets are a snapshot taken now. Records produced during the scan lie past them
        // and are skipped.
        Map<TopicPartition, Long> end = consumer.endOffsets(partitions, MAX_DURATION);

        Map<TopicPartition, Long> fromTimestamp = request.getSeekType() == SeekType.TIMESTAMP
                ? timestampOffsets(consumer, partitions, request.getTimestamp())
                : Map.of();
        // Filtered Newest searches widen the window so filtering still finds matches, while MAX_SCAN
        // still bounds the total work per call. Unfiltered Newest reads exactly `limit` per partition.
        boolean filtered = !request.getFilters().isEmpty();
        // The partition list is never empty here, because resolvePartitions throws for a topic
        // without partitions. Example: a limit of 50 over 4 partitions gives max(50, 10000 / 4) =
        // 2500 records per partition.
        int newestWindow = filtered
                ? Math.max(request.getLimit(), MAX_SCAN / partitions.size())
                : request.getLimit();
        Map<TopicPartition, Long> start = startOffsets(request.getSeekType(), partitions, begin, end, fromTimestamp, request.getOffset(), newestWindow);

        // Oldest, Offset and Timestamp read forward and can stop once `limit` matches are found; Newest must
        // read its whole window to find the newest ones.
        boolean stopAtLimit = request.getSeekType() != SeekType.NEWEST;
        Scan scan = scan(consumer, start, end, request, keyDecoder, valueDecoder, stopAtLimit);
        // A filtered Newest search that found fewer than `limit` matches while older records were left unread
        // may have missed matches, so flag it as cut off.
        boolean newestCut = request.getSeekType() == SeekType.NEWEST
                && filtered
                && scan.matches.size() < request.getLimit()
                && partitions.stream().anyMatch(tp -> start.get(tp) > begin.get(tp));
        return new TopicRecordSearchResultDto()
                .setRecords(select(scan.matches, request.getSeekType(), request.getLimit()))
                .setScannedCount(scan.scanned)
                .setScanLimitReached(scan.budgetExhausted || newestCut);
    }

    /** Resolves the partitions to read: the requested ones, or all of the topic's when none are requested. */
    static List<TopicPartition> resolvePartitions(Consumer<byte[], byte[]> consumer, String topic, List<Integer> requested)
            throws TopicNotFoundException, InvalidRecordRequestException {
        List<PartitionInfo> infos = consumer.partitionsFor(topic, MAX_DURATION);
        if (infos == null || infos.isEmpty()) {
            throw new TopicNotFoundException("Topic '" + topic + "' does not exist");
        }
        Set<Integer> existing = infos.stream().map(PartitionInfo::partition).collect(Collectors.toSet());
        // Only the first unknown partition is named in the error.
        List<Integer> unknown = requested.stream().filter(p -> !existing.contains(p)).toList();
        if (!unknown.isEmpty()) {
            throw new InvalidRecordRequestException("Topic '" + topic + "' has no partition " + unknown.get(0));
        }
        // Duplicate requested partitions collapse into one. Sorting makes the returned order
        // deterministic.
        Collection<Integer> chosen = requested.isEmpty() ? existing : new HashSet<>(requested);
        return chosen.stream().sorted().map(p -> new TopicPartition(topic, p)).toList();
    }

    /**
     * The offset to start each partition's scan at, clamped to the available range: OLDEST starts at
     * the beginning, NEWEST at {@code newestWindow} records back from the end, OFFSET at {@code offset}
     * and TIMESTAMP at the first offset at or after {@code timestamp} — the latter falling back
     * to the end when no such record exists (an empty scan). NEWEST's window is the page size for an
     * unfiltered search and a widened one for a filtered one.
     */
    static Map<TopicPartition, Long> startOffsets(SeekType seekType, List<TopicPartition> partitions, Map<TopicPartition, Long> begin,
                                                  Map<TopicPartition, Long> end, Map<TopicPartition, Long> fromTimestamp, Long offset, int newestWindow) {
        Map<TopicPartition, Long> start = new HashMap<>();
        for (var tp : partitions) {
            // A partition missing from begin defaults to 0. One missing from end defaults to
            // first, which gives it an empty range.
            long first = begin.getOrDefault(tp, 0L);
            long last = end.getOrDefault(tp, first);
            long position = switch (seekType) {
                case OLDEST -> first;
                // Example: with first 0, last 120 and a window of 50, the scan starts at 70. With
                // last 30 it starts at 0.
                case NEWEST -> Math.max(first, last - newestWindow);
                // Example: with first 100 and last 200, offset 5 starts at 100, and offset 500
                // starts at 200, which is an empty scan.
                case OFFSET -> Math.min(Math.max(offset == null ? 0L : offset, first), last);
                // Offsets found by timestamp are used as returned, without clamping.
                case TIMESTAMP -> fromTimestamp.getOrDefault(tp, last);
            };
            start.put(tp, position);
        }
        return start;
    }

    /**
     * Resolves, per partition, the earliest offset whose record is at or after {@code timestamp} (epoch
     * millis). Partitions with no such record are simply absent, so the caller falls back to the end
     * (an empty scan).
     */
    private static Map<TopicPartition, Long> timestampOffsets(Consumer<byte[], byte[]> consumer, List<TopicPartition> partitions, Long timestamp) {
        var query = partitions.stream().collect(Collectors.toMap(Function.identity(), tp -> timestamp));
        var offsets = new HashMap<TopicPartition, Long>();
        consumer.offsetsForTimes(query, MAX_DURATION).forEach((tp, found) -> {
            // offsetsForTimes maps a partition to null when no record is at or after the
            // timestamp.
            if (found != null) {
                offsets.put(tp, found.offset());
            }
        });
        return offsets;
    }

    /** Polls the assigned partitions to their end offsets — bounded by {@link #MAX_SCAN} records and {@link #MAX_DURATION} — keeping the matches. */
    private Scan scan(Consumer<byte[], byte[]> consumer, Map<TopicPartition, Long> start, Map<TopicPartition, Long> end,
                      TopicRecordSearchRequestDto request, RecordDecoder keyDecoder, RecordDecoder valueDecoder, boolean stopAtLimit) {
        // Partitions already at or past their end are never assigned. The set must be mutable
        // because finished partitions are removed from it below.
        Set<TopicPartition> active = start.entrySet().stream()
                .filter(e -> e.getValue() < end.getOrDefault(e.getKey(), 0L))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(HashSet::new));
        var matches = new ArrayList<TopicRecordDto>();
        // With nothing to read, no assign, seek or poll happens.
        if (active.isEmpty()) {
            return new Scan(matches, 0, false);
        }
        // The consumer uses assign rather than subscribe, so there is no group membership or
        // rebalancing. With auto-commit off, no offsets are committed.
        consumer.assign(active);
        active.forEach(tp -> consumer.seek(tp, start.get(tp)));

        long deadline = System.nanoTime() + MAX_DURATION.toNanos();
        long scanned = 0;
        while (!active.isEmpty()) {
            // This is checked only between polls, so one batch can carry scanned past MAX_SCAN by
            // up to max.poll.records minus one. The result is still flagged as cut short.
            if (scanned >= MAX_SCAN || System.nanoTime() > deadline) {
                return new Scan(matches, scanned, true);
            }
            for (var record : consumer.poll(POLL_TIMEOUT)) {
                var tp = new TopicPartition(record.topic(), record.partition());
                // Records of finished partitions, or at or past the end snapshot, are neither
                // counted nor matched.
                if (!active.contains(tp) || record.offset() >= end.get(tp)) {
                    continue;
                }
                scanned++;
                var dto = toDto(record, keyDecoder, valueDecoder);
                if (RecordFilterMatcher.matches(dto, request.getFilters())) {
                    matches.add(dto);
                }
            }
            // A partition whose position has reached its end is paused so later polls stop
            // fetching it. It is also dropped from active, which ends the loop once every
            // partition is done.
            var reached = active.stream().filter(tp -> consumer.position(tp) >= end.get(tp)).collect(Collectors.toSet());
            if (!reached.isEmpty()) {
                consumer.pause(reached);
                active.removeAll(reached);
            }
            // The limit is checked after a whole batch, so matches may exceed it. select trims
            // them.
            if (stopAtLimit && matches.size() >= request.getLimit()) {
                // A forward search has found enough matches; stop reading more.
                break;
            }
        }
        // Reaching every end offset or the match limit is not a cut-off.
        return new Scan(matches, scanned, false);
    }

    /** Orders the collected matches per the seek direction and keeps the most relevant {@code limit}. */
    static List<TopicRecordDto> select(List<TopicRecordDto> matches, SeekType seekType, int limit) {
        // Records from different partitions are ordered by timestamp, with partition and then
        // offset breaking ties. NEWEST reverses the whole order so the newest come first.
        Comparator<TopicRecordDto> order = Comparator.comparingLong(TopicRecordDto::getTimestamp)
                .thenComparingInt(TopicRecordDto::getPartition)
                .thenComparingLong(TopicRecordDto::getOffset);
        if (seekType == SeekType.NEWEST) {
            order = order.reversed();
        }
        return matches.stream().sorted(order).limit(limit).toList();
    }

    /** Maps a Kafka record to its wire form, decoding the key and the value with the given decoders. */
    static TopicRecordDto toDto(ConsumerRecord<byte[], byte[]> record, RecordDecoder keyDecoder, RecordDecoder valueDecoder) {
        var headers = StreamSupport.stream(record.headers().spliterator(), false).map(TopicRecordService::header).toList();
        return new TopicRecordDto()
                .setPartition(record.partition())
                .setOffset(record.offset())
                .setTimestamp(record.timestamp())
                .setTimestampType(record.timestampType() == null ? null : record.timestampType().name)
                .setKey(truncate(keyDecoder.decode(record.key())))
                .setValue(truncate(valueDecoder.decode(record.value())))
                // Sizes are the serialized lengths in bytes, not the decoded character lengths.
                .setKeySize(record.key() == null ? -1 : record.key().length)
                .setValueSize(record.value() == null ? -1 : record.value().length)
                .setHeaders(headers);
    }

    private static TopicRecordDto.Header header(Header header) {
        // Header values are decoded as UTF-8 and truncated like the key and the value.
        var value = header.value() == null ? null : truncate(new String(header.value(), StandardCharsets.UTF_8));
        return new TopicRecordDto.Header(header.key(), value);
    }

    private static String truncate(String text) {
        // The ellipsis is added after cutting, so a truncated result is MAX_TEXT_LENGTH + 1
        // characters long.
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) + "…" : text;
    }

    private Consumer<byte[], byte[]> createConsumer() {
        Properties props = connectionService.getActiveConnectionProperties();
        // Positions come only from explicit seeks, so nothing needs to be committed back.
        props.put("enable.auto.commit", "false");
        // Caps one poll's batch, which bounds how far a batch can overshoot MAX_SCAN.
        props.put("max.poll.records", "500");
        // Distinct from the producer's "kafkador-records-producer".
        props.put("client.id", "kafkador-records-browser");
        // Looking up a missing topic must not create it.
        props.put("allow.auto.create.topics", "false");
        return new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer());
    }

    /**
     * The outcome of a scan — the matching records in arrival order, how many records were scanned, and
     * whether the scan budget ({@link #MAX_SCAN} records or {@link #MAX_DURATION}) cut it short before it read to
     * the end.
     */
    private record Scan(List<TopicRecordDto> matches, long scanned, boolean budgetExhausted) {}
}
