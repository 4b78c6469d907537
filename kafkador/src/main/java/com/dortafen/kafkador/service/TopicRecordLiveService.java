package com.dortafen.kafkador.service;

import com.dortafen.kafkador.component.SessionHolder;
import com.dortafen.kafkador.domain.dto.RecordFilterDto;
import com.dortafen.kafkador.domain.dto.TopicRecordDto;
import com.dortafen.kafkador.domain.options.RecordDecoder;
import com.dortafen.kafkador.domain.options.RecordSerde;
import com.dortafen.kafkador.exception.InvalidRecordRequestException;
import com.dortafen.kafkador.exception.TopicNotFoundException;
import com.dortafen.kafkador.service.registry.SchemaRegistryRecordDecoders;
import com.dortafen.kafkador.util.RecordFilterMatcher;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Streams new records of a topic over server-sent events for the live view of the record browser.
 *
 * <p>The consumer lives for the whole lifetime of the stream: it starts at the end of the topic and
 * polls until the viewer stops listening or the duration cap fires, then closes. Each event carries a
 * BATCH of records; a bare comment goes out every fifteen seconds when the topic is quiet, so the
 * heartbeat never masquerades as data.</p>
 *
 * <p>Every live view holds a slot for as long as it runs; the number of slots is capped per session and
 * in total.</p>
 */
@Slf4j
@Service("TopicRecordLiveService")
@RequiredArgsConstructor
public class TopicRecordLiveService {

    /** Quiet topics get a heartbeat this often. */
    static final long HEARTBEAT_MILLIS = 15_000;

    private final ConnectionService connectionService;
    private final SchemaRegistryRecordDecoders recordDecoders;
    private final SessionHolder sessionHolder;

    /** Cached thread pool: idle threads are reaped after 60s, and they are safe to block in {@code poll}. */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Live views one session may hold at once. */
    @Value("${kafkador.records.live.max-per-session:3}")
    int maxPerSession = 3;

    @Value("${kafkador.records.live.max-total:20}")
    int maxTotal = 20;

    /** The hard stop even for a viewer who never closes the tab. */
    @Value("${kafkador.records.live.max-duration:30m}")
    Duration maxDuration = Duration.ofMinutes(30);

    /** Per-session and global caps granted as slots. */
    final Slots slots = new Slots();

    /**
     * Shared by every call to parseFilters; ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Opens a live view of one topic and returns the stream. The decoders are resolved before the
     * stream opens; a view refused for lack of a slot gets a failure event on an already completed
     * stream.
     */
    public SseEmitter listen(String topic, List<Integer> partitions, RecordSerde keySerde,
        RecordSerde valueSerde, List<RecordFilterDto> filters) throws InvalidRecordRequestException {
        // Connection, cluster and session values are all read here on the request thread; the pool
        // thread only uses these captured copies.
        Properties connectionProperties = consumerProperties(
            connectionService.getActiveConnectionProperties());
        String clusterId = connectionService.getActiveConnection().getClusterId();
        // Decoders are resolved before a slot is taken, so if this throws no slot is held and
        // nothing has to be released.
        RecordDecoder keyDecoder = recordDecoders.decoder(keySerde, topic, clusterId);
        RecordDecoder valueDecoder = recordDecoders.decoder(valueSerde, topic, clusterId);

        // One minute past the cap, so the loop's own deadline fires first and sends its
        // explanatory failure event. With the 30m default this gives a 31-minute timeout.
        SseEmitter emitter = new SseEmitter(maxDuration.plusMinutes(1).toMillis());

        String sessionId = sessionHolder.getSession().getId();
        String refusal = slots.tryAcquire(sessionId);
        if (refusal != null) {
            log.info("Refused a live view of topic {}: {}", topic, refusal);
            // A refused view still gets a normal stream: the reason arrives as a failure event,
            // then the stream ends.
            sink(emitter).failure(refusal);
            emitter.complete();
            return emitter;
        }

        // Completion, error and timeout all stop the poll loop. The loop checks this flag once per
        // poll, so it stops within one poll timeout.
        AtomicBoolean running = new AtomicBoolean(true);
        emitter.onCompletion(() -> running.set(false));
        emitter.onError(throwable -> running.set(false));
        emitter.onTimeout(() -> running.set(false));
        // Counted from the request, not from when the pool thread starts.
        long deadline = System.currentTimeMillis() + maxDuration.toMillis();

        try {
            executor.execute(() -> {
                // The consumer is built and closed on the pool thread that polls it. A failure
                // while building it lands in the catch below.
                try (Consumer<byte[], byte[]> consumer = new KafkaConsumer<>(connectionProperties,
                    new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
                    stream(consumer, topic, partitions, keyDecoder, valueDecoder, filters,
                        sink(emitter), running::get, deadline);
                } catch (Exception e) {
                    log.error("Live stream of topic {} failed to start", topic, e);
                    sink(emitter).failure("Live stream stopped: " + e.getMessage());
                } finally {
                    // Runs exactly once for each acquired slot, whether the stream ended normally,
                    // failed or was interrupted.
                    slots.release(sessionId);
                    emitter.complete();
                }
            });
        } catch (RuntimeException e) {
            // The pool refused the task; nothing else will ever run, so nothing else will release.
            slots.release(sessionId);
            throw e;
        }
        return emitter;
    }

    /**
     * Polls from the end of the topic until the viewer stops listening, the server stops, or the
     * duration cap fires. Writes through a {@link LiveSink}, so it runs without an {@link SseEmitter}.
     */
    void stream(Consumer<byte[], byte[]> consumer, String topic, List<Integer> partitions,
        RecordDecoder keyDecoder, RecordDecoder valueDecoder, List<RecordFilterDto> filters,
        LiveSink sink, BooleanSupplier running, long deadline) {
        try {
            List<TopicPartition> assigned = TopicRecordService.resolvePartitions(consumer, topic, partitions);
            // assign rather than subscribe, so no consumer group membership is involved.
            consumer.assign(assigned);
            consumer.seekToEnd(assigned); // the tail, never the past: "watch live" means from-now on
            // Pin the position now, so a record produced after the stream opens
            // is not skipped by a lazily evaluated seek.
            assigned.forEach(consumer::position);

            // Sent only after every position is fixed. From this event on, every new record is
            // delivered.
            sink.ready();
            long lastSent = System.currentTimeMillis();
            while (running.getAsBoolean()) {
                // Checked before each poll, so the stream can run up to one poll timeout past the
                // deadline.
                if (System.currentTimeMillis() >= deadline) {
                    sink.failure("Live view stopped after " + minutes(maxDuration)
                        + ", the longest one runs. Start it again to keep watching.");
                    return;
                }
                List<TopicRecordDto> batch = new ArrayList<>();
                // Filtered-out records never count as activity, so a busy topic with no matches
                // still gets heartbeats.
                for (ConsumerRecord<byte[], byte[]> raw : consumer.poll(TopicRecordService.POLL_TIMEOUT)) {
                    TopicRecordDto record = TopicRecordService.toDto(raw, keyDecoder, valueDecoder);
                    if (RecordFilterMatcher.matches(record, filters)) {
                        batch.add(record);
                    }
                }
                long now = System.currentTimeMillis();
                // Records and heartbeats both reset the clock, so a heartbeat only follows 15s
                // without any event. With records at t=0 and none after, the heartbeat goes out on
                // the first loop at or after t=15000.
                if (!batch.isEmpty()) {
                    sink.records(batch);
                    lastSent = now;
                } else if (now - lastSent >= HEARTBEAT_MILLIS) {
                    sink.heartbeat();
                    lastSent = now;
                }
            }
        } catch (TopicNotFoundException | InvalidRecordRequestException e) {
            // These messages are meant for the viewer and are passed on unchanged.
            sink.failure(e.getMessage());
        } catch (IOException e) {
            // The viewer left: the emitter is already broken, and there is nobody to tell.
            log.debug("Live stream of topic {} closed by the client: {}", topic, e.getMessage());
        } catch (Exception e) {
            log.error("Live stream of topic {} failed", topic, e);
            sink.failure("Live stream stopped: " + e.getMessage());
        }
    }

    /**
     * The "filters" query parameter is a JSON array of {field, operator, value}.
     * Empty input means no filters, since a live view without an explicit filter tails the whole topic.
     */
    public static List<RecordFilterDto> parseFilters(String json) throws InvalidRecordRequestException {
        // Null or blank means no filters: the whole topic is tailed.
        if (json == null || json.isBlank()) {
            return List.of();
        }
        List<RecordFilterDto> filters;
        try {
            filters = JSON.readValue(json, new TypeReference<List<RecordFilterDto>>() {
            });
        } catch (JsonProcessingException e) {
            filters = null;
        }
        // The JSON literal null parses without error, and is refused like text that is no array.
        if (filters == null) {
            throw new InvalidRecordRequestException("Filters must be a JSON array of {field, operator, value}");
        }
        // More than 10 filters are rejected outright, not trimmed.
        if (filters.size() > 10) {
            throw new InvalidRecordRequestException("At most 10 filters are allowed");
        }
        for (RecordFilterDto filter : filters) {
            // A null entry in the array is rejected too, and so is a value longer than 1000
            // characters.
            if (filter == null || filter.getField() == null || filter.getOperator() == null
                || filter.getValue() == null || filter.getValue().isBlank()
                || filter.getValue().length() > 1000) {
                throw new InvalidRecordRequestException("Every filter needs a field, an operator"
                    + " and a value of up to 1000 characters");
            }
        }
        return filters;
    }

    private static String minutes(Duration duration) {
        // Rounds down to whole minutes, with a floor of one. 90s reads "1 minute"; 30m reads "30
        // minutes".
        long minutes = Math.max(1, duration.toMinutes());
        return minutes + (minutes == 1 ? " minute" : " minutes");
    }

    /** Where a live stream's events go, as an interface so the stream runs without an emitter. */
    interface LiveSink {

        void ready() throws IOException;

        void records(List<TopicRecordDto> records) throws IOException;

        void heartbeat() throws IOException;

        /** Best-effort by contract: this is called from failure paths, so it must never throw. */
        void failure(String message);
    }

    /**
     * Holds no state of its own, so wrapping the same emitter more than once is harmless.
     */
    private static LiveSink sink(SseEmitter emitter) {
        return new LiveSink() {

            @Override
            public void ready() throws IOException {
                emitter.send(SseEmitter.event().name("ready")
                    .data(Map.of("ready", true), MediaType.APPLICATION_JSON));
            }

            @Override
            public void records(List<TopicRecordDto> records) throws IOException {
                emitter.send(SseEmitter.event().name("records")
                    .data(records, MediaType.APPLICATION_JSON));
            }

            @Override
            public void heartbeat() throws IOException {
                emitter.send(SseEmitter.event().comment("heartbeat"));
            }

            @Override
            public void failure(String message) {
                try {
                    // Throws IllegalStateException once the emitter has completed. That exception
                    // is caught below along with I/O failures.
                    emitter.send(SseEmitter.event().name("failure")
                        .data(Map.of("message", String.valueOf(message)), MediaType.APPLICATION_JSON));
                } catch (IOException | IllegalStateException e) {
                    // The emitter may already be complete: nobody is left to tell, which is acceptable
                    log.debug("Could not report a live stream failure: {}", e.getMessage());
                }
            }
        };
    }

    /** Consumer settings for a live view: no offset commits, polls of up to 500 records, its own client id, no topic creation. */
    private static Properties consumerProperties(Properties connection) {
        // Without commits, a live view never moves any group's committed offsets.
        connection.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        connection.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "500");
        // Every live view uses this same client id.
        connection.put(ConsumerConfig.CLIENT_ID_CONFIG, "kafkador-records-live");
        // Watching a missing topic must not create it.
        connection.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, "false");
        return connection;
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts the running streams; their finally blocks still release slots and complete
        // emitters.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                log.warn("TopicRecordLiveService executor did not terminate within 5 seconds");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** Per-session and global caps, each slot held for the lifetime of one live view. */
    final class Slots {

        private final Map<String, Integer> perSession = new HashMap<>();
        private int total;

        /**
         * Check and increment happen under one lock, so two requests cannot both take the last
         * slot. The session limit is checked first, so its message wins when both limits are
         * reached.
         */
        synchronized String tryAcquire(String sessionId) {
            int mine = perSession.getOrDefault(sessionId, 0);
            if (mine >= maxPerSession) {
                return "You already have " + mine + " live " + (mine == 1 ? "view" : "views")
                    + " open, the most allowed. Stop one, or close its tab, to start another.";
            }
            if (total >= maxTotal) {
                return "Kafkador is already running " + total
                    + " live views, the most it allows at once. Try again in a few minutes.";
            }
            perSession.merge(sessionId, 1, Integer::sum);
            total++;
            return null;
        }

        synchronized void release(String sessionId) {
            // The entry is dropped when its count reaches zero, so only sessions with open views
            // stay in the map. A release for an unknown session leaves the map untouched.
            perSession.computeIfPresent(sessionId, (id, count) -> count > 1 ? count - 1 : null);
            // Floored at zero, so an extra release can never make the count negative.
            total = Math.max(0, total - 1);
        }

        synchronized int total() {
            return total;
        }
    }
}
