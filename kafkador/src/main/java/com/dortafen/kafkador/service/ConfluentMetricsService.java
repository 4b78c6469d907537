/*
 * Reads the Confluent metrics topics of the active connection and returns the metric series for
 * one broker or topic. getMetrics hashes the connection properties into a cache key and either
 * reuses the cached scan for that key or starts a new one in the background. scanAll lists topics
 * once, then runs scan on each existing topic in parallel, each with its own consumer. scan reads
 * a bounded recent tail of every partition and groups decoded samples by metric identity with add.
 * select then filters the shared raw scan for the requested scope and shapes it into the response,
 * so several scopes can reuse one scan.
 */
package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.EntityMetricsDto;
import com.dortafen.kafkador.exception.ConnectionSessionExpiredException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.util.metrics.ConfluentMetricsDecoder;
import com.dortafen.kafkador.util.metrics.MetricSample;
import com.dortafen.kafkador.util.metrics.TelemetryMetricsDecoder;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.stereotype.Service;

/**
 * Shared state is the per-connection cache of scan futures, the virtual-thread executor that runs
 * the scans, and a counter that numbers consumer client ids.
 */
@Service("ConfluentMetricsService")
@Slf4j
@RequiredArgsConstructor
public class ConfluentMetricsService {

/** Confluent telemetry metrics topic. */
public static final String TELEMETRY_TOPIC = "_confluent-telemetry-metrics";
/** Confluent metrics topic. */
public static final String METRICS_TOPIC = "_confluent-metrics";

/** How far back each scan starts in time, mapped to starting offsets per partition. */
static final Duration WINDOW = Duration.ofMinutes(15);
/** Results younger than this are reused when scopes are explored back and forth. */
static final Duration CACHE_TTL = Duration.ofSeconds(30);
/** Scan guardrail per source topic so very large metric streams stay bounded. */
static final int MAX_SCAN = 20000;
/** Best-effort wall-clock guardrail for reading one metrics topic. */
static final Duration MAX_DURATION = Duration.ofSeconds(8);
/** Every returned series keeps only its most recent points. */
static final int MAX_POINTS = 60;
/** Hard cap on returned series, keeping latency and payload size predictable. */
static final int MAX_SERIES = 500;
/**
 * Each poll waits at most this long, so the loop in scan rechecks the deadline and finished
 * partitions about every half second even when no records arrive.
 */
static final Duration POLL_TIMEOUT = Duration.ofMillis(500);

/**
 * The LinkedHashMap keeps insertion order, so the telemetry topic always comes first in the
 * sources list. A decoder gets the raw value and record timestamp; an empty result counts the
 * record as undecoded.
 */
private static final Map<String, BiFunction<byte[], Long, List<MetricSample>>> DECODERS = new LinkedHashMap<>();

static {
	DECODERS.put(TELEMETRY_TOPIC, TelemetryMetricsDecoder::decode);
	DECODERS.put(METRICS_TOPIC, ConfluentMetricsDecoder::decode);
}

private final ConnectionService connectionService;
/**
 * Both the outer scan and its per-topic tasks run here; with one thread per task, the outer task
 * blocking on the inner joins cannot starve a fixed pool.
 */
private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
/**
 * Entries hold the future rather than the result, so concurrent callers for the same connection
 * join one in-flight scan.
 */
private final Map<String, CachedScan> cache = new ConcurrentHashMap<>();
private final AtomicInteger consumerCount = new AtomicInteger();

@PreDestroy
void shutdown() {
    // Interrupts scans still running when the bean is destroyed.
    executor.shutdownNow();
}

public EntityMetricsDto getMetrics(Scope scope, String target, boolean refresh) throws KafkaAdminApiException {
    var properties = connectionService.getActiveConnectionProperties();
    var key = cacheKey(properties);
    var started = System.nanoTime();
    // Evicts completed, outdated entries of every connection; in-flight scans are never evicted
    // because expired requires isDone.
    cache.values().removeIf(c -> c.expired(started));
    // compute runs atomically per key. Since && binds tighter than ||, a new scan starts when
    // there is no entry, or when the current scan is done and either refresh is set or it is older
    // than 30 seconds. For example, a done scan created 40 s ago is replaced even without refresh,
    // while a running scan is reused even with refresh.
    var cached = cache.compute(key, (k, current) -> current == null || current.scan().isDone() && (refresh || current.expired(started))
            ? new CachedScan(started, CompletableFuture.supplyAsync(() -> scanAll(() -> createConsumer(properties), executor), executor))
            : current);
    try {
        // join blocks until the scan finishes and wraps any scan failure in CompletionException.
        return select(cached.scan().join(), scope, target);
    } catch (CompletionException e) {
        // The two-argument remove drops only this failed entry, so the next call rescans without
        // discarding a newer entry another caller may have installed.
        cache.remove(key, cached);
        var cause = e.getCause() == null ? e : e.getCause();
        log.error("Failed to read metrics of {} {}", scope, target, cause);
        throw new KafkaAdminApiException("Error reading metrics: " + cause.getMessage());
    } catch (ConnectionSessionExpiredException e) {
        // Passed through unchanged so it is not rewrapped as KafkaAdminApiException.
        throw e;
    } catch (Exception e) {
        log.error("Failed to read metrics of {} {}", scope, target, e);
        throw new KafkaAdminApiException("Error reading metrics: " + e.getMessage());
    }
}

/** Scans both metrics topics once for a connection, bounding each source independently. */
static Scan scanAll(Supplier<Consumer<byte[], byte[]>> consumers, Executor executor) {
    Map<String, List<PartitionInfo>> topics;
    try (var consumer = consumers.get()) {
        // A short-lived consumer only lists topics; the try-with-resources closes it before any
        // scanning starts.
        topics = consumer.listTopics(MAX_DURATION);
    }
    // One window start, in epoch milliseconds, is shared by both topics.
    var since = System.currentTimeMillis() - WINDOW.toMillis();
    var scans = new ArrayList<CompletableFuture<TopicScan>>();
    for (var source : DECODERS.entrySet()) {
        var topic = source.getKey();
        var scan = new EntityMetricsDto.Source().setTopic(topic).setExists(topics.containsKey(topic));
        if (!scan.isExists()) {
            // A missing topic gets an already-completed empty result, so no consumer is created
            // for it.
            scans.add(CompletableFuture.completedFuture(new TopicScan(scan, Map.of())));
            continue;
        }
        scans.add(CompletableFuture.supplyAsync(() -> {
            // Each task fills its own map, so tasks share no mutable state.
            var local = new LinkedHashMap<String, Accumulator>();
            try (var consumer = consumers.get()) {
                scan(consumer, topic, topics.get(topic), source.getValue(), scan, since, local);
            } catch (Exception e) {
                // A broken source must not hide metrics from the others.
                log.warn("Failed to read metrics topic {}", topic, e);
                // Series read before the failure stay in local and are still returned beside the
                // error.
                scan.setError(e.getMessage());
            }
            return new TopicScan(scan, local);
        }, executor));
    }
    // readAt is taken before the joins, so it marks when the topic scans were launched. Series
    // keys start with the source topic, so putAll cannot mix series from different topics.
    var result = new Scan(System.currentTimeMillis(), new ArrayList<>(), new LinkedHashMap<>());
    for (var scan : scans) {
        var topic = scan.join();
        result.sources().add(topic.source());
        result.series().putAll(topic.series());
    }
    return result;
}

/** Reads one topic from the earliest relevant offset to the end present when the scan started. */
static void scan(Consumer<byte[], byte[]> consumer, String topic, List<PartitionInfo> infos,
        BiFunction<byte[], Long, List<MetricSample>> decoder, EntityMetricsDto.Source scan, long since, Map<String, Accumulator> series) {
    var partitions = infos.stream().map(i -> new TopicPartition(topic, i.partition())).toList();
    if (partitions.isEmpty()) {
        return;
    }
    var beginning = consumer.beginningOffsets(partitions, MAX_DURATION);
    var ending = consumer.endOffsets(partitions, MAX_DURATION);
    Map<TopicPartition, Long> timestamps = new HashMap<>();
    partitions.forEach(partition -> timestamps.put(partition, since));
    var sinceOffsets = consumer.offsetsForTimes(timestamps, MAX_DURATION);
    // Splits the record budget evenly, for example 20000 over 6 partitions gives 3333 each; with
    // more than 20000 partitions each still gets 1.
    var budgetPerPartition = Math.max(1, MAX_SCAN / partitions.size());
    consumer.assign(partitions);
    var active = new HashSet<TopicPartition>();
    for (var partition : partitions) {
        var end = ending.getOrDefault(partition, 0L);
        var timed = sinceOffsets.get(partition);
        // Start is the latest of log start, end minus budget, and the first offset at or after
        // since. With beginning 0, end 10000, budget 3333 and timed 5000, start is 6667. When no
        // record is that recent, offsetsForTimes yields null and start equals end.
        var start = Math.max(Math.max(beginning.getOrDefault(partition, 0L), end - budgetPerPartition),
                timed == null ? end : timed.offset());
        if (start < end) {
            consumer.seek(partition, start);
            active.add(partition);
        }
    }
    // Partitions with nothing to read are paused so poll never fetches from them, since they were
    // assigned without a seek.
    consumer.pause(partitions.stream().filter(partition -> !active.contains(partition)).toList());
    // Best effort: a poll already under way can overrun the deadline by up to POLL_TIMEOUT.
    var deadline = System.nanoTime() + MAX_DURATION.toNanos();
    int scanned = 0;
    int undecoded = 0;
    Long min = null;
    Long max = null;
    // MAX_SCAN is checked only between polls, so one poll can push scanned past it by up to the
    // 2000 max poll records.
    while (!active.isEmpty() && scanned < MAX_SCAN && System.nanoTime() < deadline) {
        for (var record : consumer.poll(POLL_TIMEOUT)) {
            var partition = new TopicPartition(record.topic(), record.partition());
            // Skips records from inactive partitions and records written after the end offsets
            // were captured.
            if (!active.contains(partition) || record.offset() >= ending.get(partition)) {
                continue;
            }
            scanned++;
            // Bounds come from record timestamps, not offset order.
            min = min == null ? record.timestamp() : Math.min(min, record.timestamp());
            max = max == null ? record.timestamp() : Math.max(max, record.timestamp());
            // A null value yields no samples and therefore counts as undecoded.
            var samples = record.value() == null ? List.<MetricSample>of() : decoder.apply(record.value(), record.timestamp());
            if (samples.isEmpty()) {
                undecoded++;
            }
            samples.forEach(sample -> add(series, topic, sample));
        }
        // A partition whose position reached its captured end is paused and leaves the active set,
        // which ends the loop once all are done.
        var finished = active.stream().filter(partition -> consumer.position(partition) >= ending.get(partition)).toList();
        consumer.pause(finished);
        finished.forEach(active::remove);
    }
    // Both timestamps stay null when no record was scanned.
    scan.setScannedRecords(scanned).setUndecodedRecords(undecoded).setFromTimestamp(min).setToTimestamp(max);
}

/** Picks the series matching one selected broker or topic. */
static EntityMetricsDto select(Scan scan, Scope scope, String target) {
    var result = new EntityMetricsDto().setReadAt(scan.readAt());
    Map<String, Integer> matches = new HashMap<>();
    var picked = new ArrayList<Accumulator>();
    for (var series : scan.series().values()) {
        if (!matches(scope, target, series.broker, series.topic)) {
            continue;
        }
        picked.add(series);
        // Sums per source all samples added to matching series, including points later evicted or
        // overwritten.
        matches.merge(series.series.getSource(), series.samples, Integer::sum);
    }
    for (var source : scan.sources()) {
        // Copies each source so the cached Scan shared with other callers is never modified per
        // request.
        result.getSources().add(new EntityMetricsDto.Source()
                .setTopic(source.getTopic()).setExists(source.isExists())
                .setScannedRecords(source.getScannedRecords()).setUndecodedRecords(source.getUndecodedRecords())
                .setMatchedSamples(matches.getOrDefault(source.getTopic(), 0))
                .setFromTimestamp(source.getFromTimestamp()).setToTimestamp(source.getToTimestamp())
                .setError(source.getError()));
    }
    var series = toSeries(picked);
    result.setSeriesLimitReached(series.size() > MAX_SERIES);
    // toSeries already sorted the list, so truncation keeps the first 500 in name order; subList
    // is copied into a new list.
    result.setSeries(series.size() > MAX_SERIES ? new ArrayList<>(series.subList(0, MAX_SERIES)) : series);
    return result;
}

/** A broker scope matches only broker-level samples of that broker; a topic scope matches the topic's samples from any broker. */
static boolean matches(Scope scope, String target, String broker, String topic) {
    return switch (scope) {
        // Topic-level samples reported by the broker are excluded from broker scope.
        case BROKER -> target.equals(broker) && topic == null;
        case TOPIC -> target.equals(topic);
    };
}

static boolean matches(Scope scope, String target, MetricSample sample) {
    return matches(scope, target, sample.broker(), sample.topic());
}

/**
 * Builds fresh accumulators from tagged samples, grouped and shaped exactly as on the scan path.
 */
static List<EntityMetricsDto.Series> aggregate(List<Tagged> matches) {
    var grouped = new LinkedHashMap<String, Accumulator>();
    matches.forEach(match -> add(grouped, match.source(), match.sample()));
    return toSeries(grouped.values());
}

/** Groups the samples of one metric and label set; repeated reporters keep a bounded timeline. */
static void add(Map<String, Accumulator> series, String source, MetricSample sample) {
    // Sorting labels makes the same label set produce the same key and label text whatever order
    // they arrived in.
    var labels = new TreeMap<String, String>(sample.labels());
    // NUL separates the parts; a null broker or topic becomes the text "null". The topic is part
    // of the key but is not set on the Series.
    var key = String.join("\0", source, sample.name(), sample.kind(), String.valueOf(sample.broker()), String.valueOf(sample.topic()),
            labels.toString());
    series.computeIfAbsent(key, ignored -> new Accumulator(
            new EntityMetricsDto.Series().setName(sample.name()).setSource(source).setKind(sample.kind()).setBroker(sample.broker()).setLabels(labels),
            sample.broker(),
            sample.topic())).add(sample.timestamp(), sample.value());
}

private static List<EntityMetricsDto.Series> toSeries(Iterable<Accumulator> source) {
    var result = new ArrayList<EntityMetricsDto.Series>();
    for (var values : source) {
        var points = values.points.entrySet().stream().map(e -> new EntityMetricsDto.Point(e.getKey(), e.getValue())).toList();
        // The last TreeMap entry is the newest timestamp; every accumulator holds at least one
        // point, because it is created only through add.
        var latest = points.get(points.size() - 1);
        var series = values.series;
        result.add(new EntityMetricsDto.Series()
                .setName(series.getName()).setSource(series.getSource()).setKind(series.getKind())
                .setBroker(series.getBroker()).setLabels(series.getLabels())
                .setPoints(new ArrayList<>(points)).setLatest(latest.v()).setLatestTimestamp(latest.t()));
    }
    // Sorting on name, label text, broker text and source gives a stable order, which decides
    // which series survive the MAX_SERIES cut.
    result.sort(Comparator.comparing(EntityMetricsDto.Series::getName)
            .thenComparing(series -> series.getLabels().toString())
            .thenComparing(series -> String.valueOf(series.getBroker()))
            .thenComparing(EntityMetricsDto.Series::getSource));
    return result;
}

/** Hashes the effective connection settings; these may contain TLS material or secrets. */
static String cacheKey(Properties properties) {
    try {
        // Copying into a TreeMap sorts the settings by key, so the hash does not depend on
        // Properties iteration order; only the 64-character hex digest is kept as the key.
        var digest = MessageDigest.getInstance("SHA-256").digest(new TreeMap<Object, Object>(properties).toString().getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException e) {
        // Every Java platform must provide SHA-256, so this is not expected to happen.
        throw new IllegalStateException(e);
    }
}

private Consumer<byte[], byte[]> createConsumer(Properties connection) {
    Properties properties = new Properties();
    // Copies the connection settings so the added consumer settings never leak back into them.
    properties.putAll(connection);
    // Positions come only from seek, and offsets are never committed.
    properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
    properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "2000");
    // The read path must never turn a missing metrics topic into a topic creation request.
    properties.put("allow.auto.create.topics", "false");
    // The counter makes each consumer's client id distinct within this instance.
    properties.put(ConsumerConfig.CLIENT_ID_CONFIG, "kafkador-metrics-reader-" + consumerCount.incrementAndGet());
    return new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer());
}

/** Selected entity type for a metrics request. */
public enum Scope { BROKER, TOPIC }

/** A sample together with the source topic it was read from. */
record Tagged(String source, MetricSample sample) {
}

/**
 * Collects one series' points during a scan; broker and topic are kept for scope matching, since
 * the Series carries no topic.
 */
static final class Accumulator {

	final EntityMetricsDto.Series series;
	final String broker;
	final String topic;
	final TreeMap<Long, Double> points = new TreeMap<>();
	/**
	 * Counts every added sample, including points later overwritten or evicted.
	 */
	int samples;

	Accumulator(EntityMetricsDto.Series series, String broker, String topic) {
		this.series = series;
		this.broker = broker;
		this.topic = topic;
	}

	void add(long timestamp, double value) {
		samples++;
		// A sample at an existing timestamp replaces the earlier value, so each millisecond holds
		// one point.
		points.put(timestamp, value);
		if (points.size() > MAX_POINTS) {
			// Beyond 60 points the oldest timestamp is dropped, keeping only the most recent
			// window.
			points.pollFirstEntry();
		}
	}

}

/**
 * Result of one topic scan: its source status plus the series it produced.
 */
record TopicScan(EntityMetricsDto.Source source, Map<String, Accumulator> series) {
}

/** Raw bounded scan shared by every source and reusable across exploration scopes. */
record Scan(long readAt, List<EntityMetricsDto.Source> sources, Map<String, Accumulator> series) {
}

/**
 * createdNanos comes from System.nanoTime, so age is measured on the same clock as in getMetrics.
 */
private record CachedScan(long createdNanos, CompletableFuture<Scan> scan) {

    boolean expired(long now) {
        // A running scan never counts as expired, whatever its age.
        return scan.isDone() && now - createdNanos > CACHE_TTL.toNanos();
    }

}

}
