/*
 * Exercises the driver end to end against a single-node Kafka cluster started once for all tests.
 * Each test uses a new random topic and usually a new group id, so no test sees another's records
 * or offsets. The helpers insert and select go through the JDBC API, and a plain KafkaConsumer
 * checks what became visible to read_committed readers. Checked here: byte round trips under both
 * URL prefixes, rollback and commit of read offsets, transactional inserts, serialised parameter
 * types, and connection and SQL errors.
 */
package com.torrimex.jdbc.kafka;

import static org.junit.jupiter.api.Assertions.*;

import com.torrimex.jdbc.kafka.serdes.BigDecimalSerdes;
import com.torrimex.jdbc.kafka.serdes.DateSerdes;
import com.torrimex.jdbc.kafka.serdes.TimestampSerdes;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaDriverTest {

	static KafkaClusterTestKit cluster;

	@BeforeAll
	static void startBroker() throws Exception {
		// One combined node acts as broker and controller, so the internal offsets and transaction
		// topics must use replication factor 1 and min ISR 1. A zero initial rebalance delay lets
		// a new group join without waiting.
		cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
				.setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
				.setConfigProp("offsets.topic.replication.factor", "1")
				.setConfigProp("transaction.state.log.replication.factor", "1")
				.setConfigProp("transaction.state.log.min.isr", "1")
				.setConfigProp("group.initial.rebalance.delay.ms", "0")
				.build();
		// Storage must be formatted before startup, and the tests wait until the broker is ready
		// before any client connects.
		cluster.format();
		cluster.startup();
		cluster.waitForReadyBrokers();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		cluster.close();
	}

	static Properties props() {
		Properties props = new Properties();
		props.put("bootstrap.servers", cluster.bootstrapServers());
		// A fresh group id means no offsets are committed yet, so auto.offset.reset decides where
		// reading starts.
		props.put("group.id", "group-" + UUID.randomUUID());
		// Earliest lets a group created after the inserts still read them.
		props.put("auto.offset.reset", "earliest");
		return props;
	}

	static String topic() {
		return "topic-" + UUID.randomUUID();
	}

	static void insert(Connection connection, String topic, byte[] key, byte[] value) throws SQLException {
		PreparedStatement insert = connection.prepareStatement("INSERT INTO " + topic + " VALUES (?, ?)");
		insert.setBytes(1, key);
		insert.setBytes(2, value);
		assertEquals(1, insert.executeUpdate());
		insert.close();
	}

	static List<byte[][]> select(Connection connection, String topic, int seconds) throws SQLException {
		Statement select = connection.createStatement();
		// The statement polls only once, so the timeout has to cover group join and fetch; tests
		// that expect records pass 20 seconds.
		select.setQueryTimeout(seconds);
		ResultSet rows = select.executeQuery("select * from " + topic);
		List<byte[][]> read = new ArrayList<>();
		while (rows.next()) {
			assertEquals(topic, rows.getString("TOPIC"));
			read.add(new byte[][] {rows.getBytes("KEY"), rows.getBytes("VALUE")});
		}
		select.close();
		return read;
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void writesAndReadsThroughBothUrls() throws SQLException {
		try (Connection torrimex = DriverManager.getConnection("jdbc:torrimex:kafka", props());
				Connection drarara = new com.drarara.xdi.jdbc.kafka.KafkaDriver().connect("jdbc:drarara:kafka", props())) {
			// The same checks run through both URL prefixes and both driver classes, each on its
			// own topic; both must report the same product name.
			for (Connection connection : List.of(torrimex, drarara)) {
				String topic = topic();
				// Value bytes 0 and 0xFF are not valid UTF-8, so equality shows that no text
				// conversion happens on the way.
				insert(connection, topic, bytes("k1"), new byte[] {0, (byte) 0xFF, 7});
				insert(connection, topic, null, bytes("v2"));
				List<byte[][]> read = select(connection, topic, 20);
				assertEquals(2, read.size());
				assertArrayEquals(bytes("k1"), read.get(0)[0]);
				assertArrayEquals(new byte[] {0, (byte) 0xFF, 7}, read.get(0)[1]);
				assertNull(read.get(1)[0]);
				assertArrayEquals(bytes("v2"), read.get(1)[1]);
				assertEquals("Torrimex Kafka Driver", connection.getMetaData().getDatabaseProductName());
			}
		}
	}

	@Test
	void rollbackRereadsAndCommitMovesOn() throws SQLException {
		String topic = topic();
		Properties props = props();
		// The reader uses the shared props, so every select shares one group id, while the writer
		// gets its own.
		try (Connection writer = DriverManager.getConnection("jdbc:torrimex:kafka", props());
				Connection reader = DriverManager.getConnection("jdbc:torrimex:kafka", props)) {
			insert(writer, topic, bytes("a"), bytes("1"));
			insert(writer, topic, bytes("b"), bytes("2"));
			reader.setAutoCommit(false);
			assertEquals(2, select(reader, topic, 20).size());
			// Rolling back keeps the group's committed offset, so the second select sees both
			// records again.
			reader.rollback();
			assertEquals(2, select(reader, topic, 20).size());
			reader.commit();
			// After commit the group's offset is past both records, so a shorter 5-second poll is
			// enough to expect nothing.
			assertEquals(0, select(reader, topic, 5).size());
		}
	}

	@Test
	void transactionalInsertIsSeenOnlyAfterCommit() throws Exception {
		String topic = topic();
		Properties consumerProps = new Properties();
		consumerProps.put("bootstrap.servers", cluster.bootstrapServers());
		// read_committed hides records of open or aborted transactions. The consumer has no group
		// id and uses assign with seekToBeginning instead of subscribe.
		consumerProps.put("isolation.level", "read_committed");
		try (Connection connection = DriverManager.getConnection("jdbc:torrimex:kafka", props());
				KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps,
						new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			connection.setAutoCommit(false);
			insert(connection, topic, bytes("k1"), bytes("committed"));
			TopicPartition partition = new TopicPartition(topic, 0);
			consumer.assign(List.of(partition));
			consumer.seekToBeginning(List.of(partition));
			// Before commit, a 3-second poll must stay empty because the insert's transaction is
			// still open.
			assertTrue(poll(consumer, 3).isEmpty());
			connection.commit();
			List<ConsumerRecord<byte[], byte[]>> read = poll(consumer, 20);
			assertEquals(1, read.size());
			assertArrayEquals(bytes("committed"), read.get(0).value());
			insert(connection, topic, bytes("k2"), bytes("rolled back"));
			connection.rollback();
			assertTrue(poll(consumer, 3).isEmpty());
		}
	}

	static List<ConsumerRecord<byte[], byte[]>> poll(KafkaConsumer<byte[], byte[]> consumer, int seconds) {
		List<ConsumerRecord<byte[], byte[]>> read = new ArrayList<>();
		long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
		// Polls in 500 ms steps until the first non-empty batch or the deadline, so it may return
		// before every record has arrived.
		while (read.isEmpty() && System.nanoTime() < end) {
			consumer.poll(Duration.ofMillis(500)).forEach(read::add);
		}
		return read;
	}

	@Test
	void typedParametersGoThroughTheSerdes() throws SQLException {
		String topic = topic();
		BigDecimal amount = new BigDecimal("-1234.56");
		Date date = Date.valueOf("2024-02-29");
		Timestamp timestamp = new Timestamp(1_700_000_000_123L);
		try (Connection connection = DriverManager.getConnection("jdbc:torrimex:kafka", props())) {
			PreparedStatement insert = connection.prepareStatement("insert into " + topic + " values (?, ?)");
			// Parameters persist between executions; the second insert overwrites both indexes
			// before sending again.
			insert.setBigDecimal(1, amount);
			insert.setDate(2, date);
			insert.executeUpdate();
			insert.setTimestamp(1, timestamp);
			insert.setString(2, "é");
			insert.executeUpdate();
			List<byte[][]> read = select(connection, topic, 20);
			// Scale 2 and precision 6 are those of -1234.56, the values setBigDecimal passed to
			// the serializer.
			assertEquals(amount, BigDecimalSerdes.deserialize(read.get(0)[0], 2, 6));
			assertEquals(date, DateSerdes.deserialize(read.get(0)[1]));
			assertEquals(timestamp, TimestampSerdes.deserialize(read.get(1)[0]));
			assertEquals("é", new String(read.get(1)[1], StandardCharsets.UTF_8));
		}
		// 1.5 has scale 1, not the requested 2, so serialising it is expected to fail with the
		// BigDecimalSerdes.0 message.
		SQLException wrongScale = assertThrows(SQLException.class,
				() -> BigDecimalSerdes.serialize(new BigDecimal("1.5"), 2, 3));
		assertEquals(com.torrimex.jdbc.kafka.serdes.Messages.getString("BigDecimalSerdes.0"), wrongScale.getMessage());
	}

	@Test
	void connectionPropertiesAndErrors() throws SQLException {
		Properties props = props();
		// Nothing is expected to answer on port 1, and the lowered client timeouts make the failed
		// connect return within a few seconds.
		props.put("bootstrap.servers", "localhost:1");
		props.put("default.api.timeout.ms", "3000");
		props.put("request.timeout.ms", "2000");
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:torrimex:kafka", props));

		// With this property set, connecting to the same unreachable address is expected to
		// succeed.
		props.put("_stb.kafka.ignore.test", "true");
		DriverManager.getConnection("jdbc:torrimex:kafka", props).close();

		props.remove("_stb.kafka.ignore.test");
		// A JDBC.PROPERTY. entry inside otherConnectionProperties supplies the real bootstrap
		// servers, replacing the unreachable address for the connection below.
		props.put("otherConnectionProperties", "JDBC.PROPERTY.bootstrap.servers=" + cluster.bootstrapServers());
		// A URL the driver does not accept yields null rather than an exception, as JDBC drivers
		// do.
		assertNull(new KafkaDriver().connect("jdbc:postgresql://localhost:5432/kafka", props), "another driver's URL");
		try (Connection connection = DriverManager.getConnection("jdbc:torrimex:kafka", props)) {
			Statement statement = connection.createStatement();
			// DELETE matches neither pattern, so executeQuery fails with the unknown-SQL message
			// followed by the SQL.
			SQLException unknown = assertThrows(SQLException.class, () -> statement.executeQuery("DELETE FROM orders"));
			assertTrue(unknown.getMessage().startsWith(Messages.getString("KafkaPreparedStatement.0")));
		}
	}
}
