package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.TopicRecordProduceRequestDto;
import com.dortafen.kafkador.domain.dto.TopicRecordProduceResultDto;
import com.dortafen.kafkador.domain.options.RecordSerde;
import com.dortafen.kafkador.exception.ConnectionSessionExpiredException;
import com.dortafen.kafkador.exception.InvalidRecordRequestException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.exception.TopicNotFoundException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.stereotype.Service;

/**
 * Produces records to a topic with a short-lived Kafka producer, opened on the active connection for
 * the duration of the request and closed immediately after. Serialisation is driven by the
 * {@link RecordSerde} chosen for the key and the value, with optional partition pinning and
 * user-supplied headers; the send is synchronous so the produced partition and offset can be
 * reported back to the caller.
 */
@Slf4j
@Service("TopicRecordProducerService")
@AllArgsConstructor
public class TopicRecordProducerService {

    /**
     * Bounds the wait for the broker's acknowledgement. When it runs out, the blocking get throws
     * java.util.concurrent.TimeoutException, which the generic catch turns into a
     * KafkaAdminApiException.
     */
    static final long SEND_TIMEOUT_SECONDS = 30L;

    /**
     * Caps how long a metadata fetch may block, so an unknown topic fails the request quickly.
     */
    static final String MAX_BLOCK_MS = "10000";

    private final ConnectionService connectionService;

    /**
     * Encodes the key and the value with their chosen serdes and synchronously sends the record,
     * returning the partition and offset it was written at.
     *
     * @param topic   the target topic
     * @param request the record content and send options
     * @return the produced record's partition, offset and timestamp
     * @throws KafkaAdminApiException       if the producer cannot be created or the send fails for another reason
     * @throws TopicNotFoundException       if the topic does not exist
     * @throws InvalidRecordRequestException if the partition, key or value is invalid
     */
    public TopicRecordProduceResultDto produce(String topic, TopicRecordProduceRequestDto request)
            throws KafkaAdminApiException, TopicNotFoundException, InvalidRecordRequestException {
        // The record is built before the producer is opened, so a key or value that its serde
        // rejects fails without connecting.
        var record = toRecord(topic, request);
        try (Producer<byte[], byte[]> producer = createProducer()) {
            return produce(producer, record);
        } catch (ConnectionSessionExpiredException | TopicNotFoundException | InvalidRecordRequestException e) {
            // Rethrown unchanged so the catch-all below does not wrap these typed failures.
            throw e;
        } catch (ExecutionException e) {
            // Send failures arrive wrapped, and the cause carries the useful message. The wrapper
            // itself is used when there is no cause.
            var cause = e.getCause() == null ? e : e.getCause();
            log.error("Failed to produce to topic {}", topic, cause);
            throw new KafkaAdminApiException("Error producing the record: " + cause.getMessage());
        } catch (Exception e) {
            log.error("Failed to produce to topic {}", topic, e);
            throw new KafkaAdminApiException("Error producing the record: " + e.getMessage());
        }
    }

    /**
     * Validates the target partition against the topic's partitions and synchronously sends the
     * record, returning the partition and offset it was written at.
     */
    TopicRecordProduceResultDto produce(Producer<byte[], byte[]> producer, ProducerRecord<byte[], byte[]> record)
            throws Exception {
        List<PartitionInfo> partitions;
        try {
            // This blocks for up to max.block.ms. A Kafka TimeoutException here is taken to mean
            // the topic is absent.
            partitions = producer.partitionsFor(record.topic());
        } catch (TimeoutException e) {
            throw new TopicNotFoundException("Topic '" + record.topic() + "' does not exist");
        }
        if (partitions == null || partitions.isEmpty()) {
            throw new TopicNotFoundException("Topic '" + record.topic() + "' does not exist");
        }
        // A null partition leaves the choice to the partitioner. An explicit one must exist; it is
        // checked here so it is reported as a bad request, not a failed send.
        if (record.partition() != null
                && partitions.stream().noneMatch(p -> p.partition() == record.partition())) {
            throw new InvalidRecordRequestException(
                    "Topic '" + record.topic() + "' has no partition " + record.partition());
        }
        RecordMetadata metadata = producer.send(record).get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return new TopicRecordProduceResultDto(metadata.partition(), metadata.offset(), metadata.timestamp());
    }

    /** Encodes the key and value with their serdes, and the headers as UTF-8, into the on-wire producer record. */
    static ProducerRecord<byte[], byte[]> toRecord(String topic, TopicRecordProduceRequestDto request)
            throws InvalidRecordRequestException {
        byte[] key = encode(request.getKeySerde(), request.getKey(), "Key");
        byte[] value = encode(request.getValueSerde(), request.getValue(), "Value");
        // A null header map means no headers. A null header value stays null rather than becoming
        // empty bytes.
        List<Header> headers = request.getHeaders() == null ? List.of()
                : request.getHeaders().entrySet().stream()
                        .<Header>map(h -> new RecordHeader(h.getKey(),
                                h.getValue() == null ? null : h.getValue().getBytes(StandardCharsets.UTF_8)))
                        .toList();
        return new ProducerRecord<>(topic, request.getPartition(), key, value, headers);
    }

    private static byte[] encode(RecordSerde serde, String text, String what) throws InvalidRecordRequestException {
        try {
            // Only IllegalArgumentException becomes a bad request, prefixed with Key or Value to
            // name the failing field.
            return serde.encode(text);
        } catch (IllegalArgumentException e) {
            throw new InvalidRecordRequestException(what + ": " + e.getMessage());
        }
    }

    private Producer<byte[], byte[]> createProducer() {
        Properties props = connectionService.getActiveConnectionProperties();
        props.put("max.block.ms", MAX_BLOCK_MS);
        // Distinct from the consumer's "kafkador-records-browser".
        props.put("client.id", "kafkador-records-producer");
        // The serdes have already encoded the key and the value, so the producer passes bytes
        // through.
        return new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer());
    }
}
