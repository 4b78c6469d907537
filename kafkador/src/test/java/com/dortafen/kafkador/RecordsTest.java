/*
 * Exercises record handling through the injected services, with a session connected to "local"
 * before each test. Records are produced in each serde and read back by searches from different
 * start positions and with filters; live views are opened as server-sent event streams and read
 * through a probe; consumer group lag and offset resets are checked against offsets committed by a
 * plain Kafka client. Registry decoding runs against an in-process registry server whose URL and
 * authentication are saved for the connected cluster, the authentication being cleared afterwards.
 */
package com.dortafen.kafkador;

import static org.junit.jupiter.api.Assertions.*;

import com.dortafen.kafkador.domain.dto.ClusterCredentialsDto;
import com.dortafen.kafkador.domain.dto.OffsetResetRequestDto;
import com.dortafen.kafkador.domain.dto.OffsetResetResultDto;
import com.dortafen.kafkador.domain.dto.RecordFilterDto;
import com.dortafen.kafkador.domain.dto.ServiceAuthDto;
import com.dortafen.kafkador.domain.dto.TopicRecordDto;
import com.dortafen.kafkador.domain.dto.TopicRecordProduceRequestDto;
import com.dortafen.kafkador.domain.dto.TopicRecordProduceResultDto;
import com.dortafen.kafkador.domain.dto.TopicRecordSearchRequestDto;
import com.dortafen.kafkador.domain.dto.TopicRecordSearchRequestDto.SeekType;
import com.dortafen.kafkador.domain.options.OffsetResetTarget;
import com.dortafen.kafkador.domain.options.RecordSerde;
import com.dortafen.kafkador.domain.options.ServiceAuthMethod;
import com.dortafen.kafkador.exception.ConsumerGroupNotFoundException;
import com.dortafen.kafkador.exception.InvalidOffsetResetException;
import com.dortafen.kafkador.exception.InvalidRecordRequestException;
import com.dortafen.kafkador.exception.TopicNotFoundException;
import com.dortafen.kafkador.service.ConsumerService;
import com.dortafen.kafkador.service.ExternalServiceConnections;
import com.dortafen.kafkador.service.TopicRecordLiveService;
import com.dortafen.kafkador.service.TopicRecordProducerService;
import com.dortafen.kafkador.service.TopicRecordService;
import com.dortafen.kafkador.service.config.KafkadorConfigService;
import com.dortafen.kafkador.support.TestBrokers;
import com.dortafen.schemaregistry.SchemaRegistryServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.mvc.method.annotation.EmitterProbe;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Producing, searching and watching records, consumer groups, and Schema Registry decoding. */
class RecordsTest extends KafkaContextTest {

  @Autowired
  TopicRecordProducerService producer;
  @Autowired
  TopicRecordService records;
  @Autowired
  TopicRecordLiveService live;
  @Autowired
  ConsumerService consumers;
  @Autowired
  ExternalServiceConnections externalServices;
  @Autowired
  KafkadorConfigService<String, Map.Entry<String, String>> settings;

  /**
   * Id of the cluster the current session is connected to; consumer and registry calls are scoped
   * by it.
   */
  String clusterId;

  @BeforeEach
  void connect() throws Exception {
    // Each test gets a fresh session connected to "local".
    clusterId = connectedSession().getClusterId();
  }

  /**
   * One serde for both key and value; partition and headers are left for the caller to set.
   */
  static TopicRecordProduceRequestDto record(RecordSerde serde, String key, String value) {
    return new TopicRecordProduceRequestDto().setKeySerde(serde).setValueSerde(serde).setKey(key).setValue(value);
  }

  static TopicRecordSearchRequestDto search(SeekType seekType, RecordSerde serde) {
    return new TopicRecordSearchRequestDto().setSeekType(seekType).setKeySerde(serde).setValueSerde(serde);
  }

  static List<String> values(List<TopicRecordDto> found) {
    return found.stream().map(TopicRecordDto::getValue).toList();
  }

  @Test
  void producesEachSerdeAndRefusesBadInput() throws Exception {
    String topic = createTopic(2);
    // Partition 1 is chosen explicitly, so the first record there is at offset 0.
    TopicRecordProduceResultDto first = producer.produce(topic,
        record(RecordSerde.STRING, "k", "hello").setPartition(1).setHeaders(Map.of("origin", "test")));
    assertEquals(1, first.partition());
    assertEquals(0, first.offset());
    producer.produce(topic, record(RecordSerde.JSON, "{\"id\": 1}", "[1, 2]").setPartition(1));
    producer.produce(topic, record(RecordSerde.INT, "42", "-7").setPartition(1));
    // Four records on partition 1, one per serde, so the last is at offset 3.
    assertEquals(3, producer.produce(topic, record(RecordSerde.BASE64, "AAE=", "/w==").setPartition(1)).offset());

    // Reading back as BASE64 shows the stored bytes: text as typed, JSON with its spacing kept,
    // the int as four big-endian bytes, and base64 input decoded once.
    var found = records.search(topic, search(SeekType.OLDEST, RecordSerde.BASE64).setPartitions(List.of(1))).getRecords();
    Base64.Encoder base64 = Base64.getEncoder();
    assertEquals(List.of(base64.encodeToString("hello".getBytes()), base64.encodeToString("[1, 2]".getBytes()),
        base64.encodeToString(ByteBuffer.allocate(4).putInt(-7).array()), "/w=="), values(found));
    assertEquals(List.of(new TopicRecordDto.Header("origin", "test")), found.get(0).getHeaders());

    // Errors name the side, key or value, that failed to parse.
    assertTrue(assertThrows(InvalidRecordRequestException.class,
        () -> producer.produce(topic, record(RecordSerde.JSON, "{}", "[1"))).getMessage().startsWith("Value: Not valid JSON"));
    assertEquals("Key: 'x' is not a valid int", assertThrows(InvalidRecordRequestException.class,
        () -> producer.produce(topic, record(RecordSerde.INT, "x", "1"))).getMessage());
    // Partition 5 doesn't exist on this two-partition topic.
    assertEquals("Topic '" + topic + "' has no partition 5", assertThrows(InvalidRecordRequestException.class,
        () -> producer.produce(topic, record(RecordSerde.STRING, "k", "v").setPartition(5))).getMessage());
    // Producing to a missing topic fails instead of creating it.
    assertThrows(TopicNotFoundException.class, () -> producer.produce("missing-" + UUID.randomUUID(),
        record(RecordSerde.STRING, "k", "v")));
  }

  @Test
  void searchesFromEachPosition() throws Exception {
    String topic = createTopic(1);
    List<TopicRecordProduceResultDto> produced = new ArrayList<>();
    // Five records on one partition, offsets 0 to 4.
    for (String value : List.of("apple", "banana", "cherry", "date", "elderberry")) {
      produced.add(producer.produce(topic, record(RecordSerde.STRING, "fruit", value)));
      // A short pause gives each record a later timestamp, so seeking to the fourth record's time
      // starts exactly at it.
      Thread.sleep(5);
    }
    // NEWEST returns newest first; OLDEST below returns in offset order.
    assertEquals(List.of("elderberry", "date"),
        values(records.search(topic, search(SeekType.NEWEST, RecordSerde.STRING).setLimit(2)).getRecords()));
    assertEquals(List.of("apple", "banana"),
        values(records.search(topic, search(SeekType.OLDEST, RecordSerde.STRING).setLimit(2)).getRecords()));
    // Offset 2 is cherry, the third record, and reading runs to the end.
    assertEquals(List.of("cherry", "date", "elderberry"),
        values(records.search(topic, search(SeekType.OFFSET, RecordSerde.STRING).setOffset(2L)).getRecords()));
    // produced.get(3) is date, so the seek starts there.
    assertEquals(List.of("date", "elderberry"), values(records.search(topic, search(SeekType.TIMESTAMP, RecordSerde.STRING)
        .setTimestamp(produced.get(3).timestamp())).getRecords()));
    RecordFilterDto containsErr = new RecordFilterDto().setField(RecordFilterDto.Field.VALUE)
        .setOperator(RecordFilterDto.Operator.CONTAINS).setValue("err");
    // Only cherry and elderberry contain "err", listed newest first.
    assertEquals(List.of("elderberry", "cherry"), values(records.search(topic,
        search(SeekType.NEWEST, RecordSerde.STRING).setFilters(List.of(containsErr))).getRecords()));
    assertEquals("An offset is required to read from an offset", assertThrows(InvalidRecordRequestException.class,
        () -> records.search(topic, search(SeekType.OFFSET, RecordSerde.STRING))).getMessage());
  }

  @Test
  void liveViewSendsNewRecordsAndLimitsViewsPerSession() throws Exception {
    String topic = createTopic(1);
    List<SseEmitter> views = new ArrayList<>();
    SseEmitter first = live.listen(topic, List.of(), RecordSerde.STRING, RecordSerde.STRING, List.of());
    views.add(first);
    // The probe collects what the emitter sends as strings that the checks search.
    List<String> events = EmitterProbe.capture(first);
    // Waiting for ready first makes sure the record below is produced after the view has started.
    waitFor(() -> events.stream().anyMatch(event -> event.contains("event:ready")));
    producer.produce(topic, record(RecordSerde.STRING, "k", "fresh-record"));
    waitFor(() -> events.stream().anyMatch(event -> event.contains("event:records") && event.contains("fresh-record")));

    views.add(live.listen(topic, List.of(), RecordSerde.STRING, RecordSerde.STRING, List.of()));
    views.add(live.listen(topic, List.of(), RecordSerde.STRING, RecordSerde.STRING, List.of()));
    // Three views are open for this session, so a fourth gets a failure event instead of records.
    List<String> refused = EmitterProbe.capture(live.listen(topic, List.of(), RecordSerde.STRING, RecordSerde.STRING, List.of()));
    assertTrue(refused.stream().anyMatch(event -> event.contains("event:failure") && event.contains("You already have 3 live views")),
        refused.toString());
    // The second and third views also reach ready; only the fourth was refused.
    for (SseEmitter view : views.subList(1, 3)) {
      List<String> opened = EmitterProbe.capture(view);
      waitFor(() -> opened.stream().anyMatch(event -> event.contains("event:ready")));
    }
    // Completes each accepted view so its stream ends with the test.
    views.forEach(SseEmitter::complete);
    assertThrows(InvalidRecordRequestException.class, () -> TopicRecordLiveService.parseFilters("{not json"));
  }

  @Test
  void consumerGroupsShowLagAndResetOffsets() throws Exception {
    String topic = createTopic(1);
    // Four records, so the partition's end offset is 4.
    for (int i = 0; i < 4; i++) {
      producer.produce(topic, record(RecordSerde.STRING, "k", "v" + i));
    }
    String group = "group-" + UUID.randomUUID();
    TopicPartition partition = new TopicPartition(topic, 0);
    try (KafkaConsumer<byte[], byte[]> consumer = consumer(group)) {
      consumer.assign(List.of(partition));
      // Commits offset 2 for the group from an assigned consumer, which doesn't join the group;
      // lag is 4 - 2 = 2.
      consumer.commitSync(Map.of(partition, new OffsetAndMetadata(2)));
    }
    assertTrue(consumers.getConsumerGroups(clusterId).stream().anyMatch(g -> g.getGroupId().equals(group)));
    assertEquals(2L, consumers.getConsumerGroupDetails(clusterId, group).getTotalLag());
    var onTopic = consumers.getTopicConsumerGroups(clusterId, topic);
    // Only this group has offsets on the new topic.
    assertEquals(List.of(group), onTopic.stream().map(g -> g.getGroupId()).toList());
    assertEquals(2L, onTopic.get(0).getLag());

    OffsetResetRequestDto reset = new OffsetResetRequestDto().setTopic(topic).setTarget(OffsetResetTarget.EARLIEST);
    // A request without dryRun set only plans the change: not applied, target offset 0, lag still
    // 2.
    OffsetResetResultDto planned = consumers.resetOffsets(clusterId, group, reset);
    assertFalse(planned.isApplied());
    assertEquals(0, planned.getChanges().get(0).getNewOffset());
    assertEquals(2L, consumers.getConsumerGroupDetails(clusterId, group).getTotalLag());
    assertTrue(consumers.resetOffsets(clusterId, group, reset.setDryRun(false)).isApplied());
    // Applied: the group is back at 0, so lag is 4 - 0 = 4.
    assertEquals(4L, consumers.getConsumerGroupDetails(clusterId, group).getTotalLag());

    try (KafkaConsumer<byte[], byte[]> member = consumer(group)) {
      member.subscribe(List.of(topic));
      long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
      // Polls until the subscribed consumer gets its partition or 30 seconds pass, so the group
      // has an active member.
      while (member.assignment().isEmpty() && System.nanoTime() < end) {
        member.poll(Duration.ofMillis(200));
      }
      // A reset is refused while a member is active.
      assertTrue(assertThrows(InvalidOffsetResetException.class, () -> consumers.resetOffsets(clusterId, group, reset))
          .getMessage().contains("has 1 active member"));
    }
    String unknown = "no-such-group-" + UUID.randomUUID();
    assertThrows(ConsumerGroupNotFoundException.class, () -> consumers.getConsumerGroupDetails(clusterId, unknown));
    assertEquals("The group has no committed offsets yet; choose a topic to set them on.",
        assertThrows(InvalidOffsetResetException.class, () -> consumers.resetOffsets(clusterId, unknown,
            new OffsetResetRequestDto().setTarget(OffsetResetTarget.EARLIEST))).getMessage());
    // Naming a topic lets a group with no offsets get some: partition 0 set to offset 0.
    assertEquals(List.of(0L), consumers.resetOffsets(clusterId, unknown, reset).getChanges().stream()
        .map(change -> change.getNewOffset()).toList());
  }

  @Test
  void missingTopicsAreNotCreated() throws Exception {
    newSession();
    // Connects to the SASL cluster with the test user's credentials.
    connectionService.connect("sasl", new ClusterCredentialsDto().setUsername(TestBrokers.ALICE)
        .setPassword(TestBrokers.ALICE_PASSWORD));
    String missing = "missing-" + UUID.randomUUID();
    TopicRecordSearchRequestDto oldest = search(SeekType.OLDEST, RecordSerde.STRING);
    assertThrows(TopicNotFoundException.class, () -> records.search(missing, oldest));
    List<String> events = EmitterProbe.capture(live.listen(missing, List.of(), RecordSerde.STRING, RecordSerde.STRING, List.of()));
    waitFor(() -> events.stream().anyMatch(event -> event.contains("event:failure")));
    // Searching again still finds no topic, so the failed live view left none behind.
    assertThrows(TopicNotFoundException.class, () -> records.search(missing, oldest));
  }

  static KafkaConsumer<byte[], byte[]> consumer(String group) {
    var properties = plainProperties();
    properties.put("group.id", group);
    // Auto commit off, so only the explicit commitSync sets the group's offset.
    properties.put("enable.auto.commit", "false");
    return new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer());
  }

  @Test
  void schemaRegistryRecordsDecodeToText() throws Exception {
    String topic = createTopic(1);
    TopicRecordSearchRequestDto registrySearch = search(SeekType.OLDEST, RecordSerde.SCHEMA_REGISTRY);
    // An empty registry URL counts as not set up.
    saveRegistryUrl("");
    assertTrue(assertThrows(InvalidRecordRequestException.class, () -> records.search(topic, registrySearch))
        .getMessage().startsWith("Schema Registry isn't set up for this cluster"));

    // Started with null where the authentication test passes credentials; the server is closed
    // when the block ends.
    try (SchemaRegistryServer registry = new SchemaRegistryServer(0, null)) {
      saveRegistryUrl(registry.url());
      Schema avro = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\",\"fields\":"
          + "[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"int\"}]}");
      // Each schema goes under its own subject and the registry returns its id, used in the
      // framing below.
      int avroId = register(registry, avro.toString(), "AVRO");
      int jsonId = register(registry, "{\"type\":\"object\"}", "JSON");
      int protobufId = register(registry,
          "syntax = \"proto3\";\npackage test;\nmessage Order {\n  string id = 1;\n  int32 amount = 2;\n}\n", "PROTOBUF");

      GenericRecord order = new GenericData.Record(avro);
      order.put("id", "o-1");
      order.put("amount", 12);
      ByteArrayOutputStream avroBytes = new ByteArrayOutputStream();
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(avroBytes, null);
      new GenericDatumWriter<GenericRecord>(avro).write(order, encoder);
      // The binary encoder buffers, so it is flushed before the bytes are read.
      encoder.flush();
      produceFramed(topic, avroId, avroBytes.toByteArray());
      produceFramed(topic, jsonId, "{\"id\":\"o-2\"}".getBytes(StandardCharsets.UTF_8));
      // message index 0, then id = "o-3" (field 1) and amount = 5 (field 2)
      produceFramed(topic, protobufId, new byte[] {0, 0x0A, 3, 'o', '-', '3', 0x10, 5});
      // Id 99 was never registered.
      produceFramed(topic, 99, new byte[] {1});

      // Each record decodes on its own: Avro as the record's text, JSON as stored, Protobuf
      // indented by two spaces, and an unknown id as a placeholder instead of an error.
      assertEquals(List.of("{\"id\": \"o-1\", \"amount\": 12}", "{\"id\":\"o-2\"}",
          "{\n  \"id\": \"o-3\",\n  \"amount\": 5\n}", "<schema 99 not found in Schema Registry>"),
          values(records.search(topic, registrySearch).getRecords()));
    }
  }

  @Test
  void registryAuthenticationReachesTheRegistry() throws Exception {
    String topic = createTopic(1);
    try (SchemaRegistryServer registry = new SchemaRegistryServer(0, "registry-user:registry-pw")) {
      saveRegistryUrl(registry.url());
      produceFramed(topic, 1, "{}".getBytes(StandardCharsets.UTF_8));
      TopicRecordSearchRequestDto registrySearch = search(SeekType.OLDEST, RecordSerde.SCHEMA_REGISTRY);
      // Without credentials the registry answers Unauthorized, which appears in the value.
      assertTrue(values(records.search(topic, registrySearch).getRecords()).get(0)
          .startsWith("<Schema Registry error for schema 1: Unauthorized"));

      // Saves basic credentials for this cluster's registry connection.
      externalServices.save(ExternalServiceConnections.SCHEMA_REGISTRY, new ServiceAuthDto()
          .setMethod(ServiceAuthMethod.BASIC).setUsername("registry-user").setPassword("registry-pw"), clusterId);
      // Now the request gets through: schema 1 was never registered, so the registry answers not
      // found instead.
      assertEquals("<schema 1 not found in Schema Registry>", values(records.search(topic, registrySearch).getRecords()).get(0));
      ServiceAuthDto described = externalServices.describe(ExternalServiceConnections.SCHEMA_REGISTRY, clusterId);
      assertTrue(described.isPasswordSaved());
      // The described settings say a password is saved but don't carry it when serialized.
      assertFalse(new ObjectMapper().writeValueAsString(described).contains("registry-pw"));
    } finally {
      // An empty setting clears the authentication again, even if an assertion failed.
      externalServices.save(ExternalServiceConnections.SCHEMA_REGISTRY, new ServiceAuthDto(), clusterId);
    }
  }

  void saveRegistryUrl(String url) {
    // Kept in the same settings store as other per-cluster values, under the registry key plus
    // ".url".
    settings.save(new AbstractMap.SimpleEntry<>(ExternalServiceConnections.SCHEMA_REGISTRY + ".url", url), clusterId);
  }

  void produceFramed(String topic, int schemaId, byte[] payload) throws Exception {
    // Wire framing: a zero byte, the schema id as four big-endian bytes, then the payload; id 1
    // with "{}" gives 5 + 2 = 7 bytes.
    byte[] framed = ByteBuffer.allocate(5 + payload.length).put((byte) 0).putInt(schemaId).put(payload).array();
    // Produced as BASE64 so the framed bytes reach the topic unchanged, with no key.
    producer.produce(topic, record(RecordSerde.BASE64, null, Base64.getEncoder().encodeToString(framed)));
  }

  static int register(SchemaRegistryServer registry, String schema, String type) throws Exception {
    String body = new ObjectMapper().writeValueAsString(Map.of("schema", schema, "schemaType", type));
    // Registers under subject s- plus the type and reads the id from the response; the status
    // isn't checked.
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(registry.url() + "/subjects/s-" + type + "/versions"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    return new ObjectMapper().readTree(response.body()).get("id").asInt();
  }

  static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms and fails the test once 20 seconds have passed without the condition
    // holding.
    long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < end, "timed out");
      Thread.sleep(50);
    }
  }
}
