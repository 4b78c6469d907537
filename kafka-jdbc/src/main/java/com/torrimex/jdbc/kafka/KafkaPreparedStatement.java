/*
 * Runs two SQL shapes against Kafka on behalf of a JDBC connection. SELECT polls a topic once and
 * copies the records into a six-column CachedRowSet. INSERT sends the bytes held for parameters 1
 * and 2 as one record's key and value. The consumer, the producer and their wrappers come from the
 * connection. Offsets read and transactions opened here are left in the connection's wrappers, so
 * they only move on when the connection commits or rolls back. Parameters stay in the map across
 * executions, and most other PreparedStatement methods throw SQLFeatureNotSupportedException.
 */
package com.torrimex.jdbc.kafka;

import com.torrimex.jdbc.kafka.KafkaConnection.ConsumerWrapper;
import com.torrimex.jdbc.kafka.KafkaConnection.ProducerWrapper;
import com.torrimex.jdbc.kafka.serdes.BigDecimalSerdes;
import com.torrimex.jdbc.kafka.serdes.DateSerdes;
import com.torrimex.jdbc.kafka.serdes.TimeSerdes;
import com.torrimex.jdbc.kafka.serdes.TimestampSerdes;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * A statement on a Kafka connection. It understands {@code SELECT * FROM <topic>}, which polls the
 * topic once with the connection's consumer for its group, and
 * {@code INSERT INTO <topic> VALUES (?, ?)}, which sends one record (key, value) through the
 * connection's producer.
 */
public class KafkaPreparedStatement implements PreparedStatement {

	/**
	 * The whole SQL must match, case-insensitively, with one optional trailing semicolon. The
	 * topic group is lazy so that a semicolon glued to it is left out: "select * from orders;"
	 * captures "orders". The star is the only column list that is accepted.
	 */
	private static final Pattern SELECT = Pattern.compile(
			"\\s*select\\s+\\*\\s+from\\s+(\\S+?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
	/**
	 * Only two bare placeholders in VALUES are accepted, and whitespace is required between the
	 * topic and VALUES. For example, "INSERT INTO t VALUES (?,?)" captures "t", while "INSERT INTO
	 * t VALUES (?)" does not match and fails in matcher.
	 */
	private static final Pattern INSERT = Pattern.compile(
			"\\s*insert\\s+into\\s+(\\S+)\\s+values\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE);

	/** Seconds a SELECT polls when no query timeout is set. */
	static final int DEFAULT_QUERY_TIMEOUT = 5;

	private final KafkaConnection connection;
	private final String query;
	/**
	 * Maps parameter index to already-serialised bytes. insert reads only indexes 1 and 2, for key
	 * and value. A mapped null and an absent index both end up as a null key or value. Entries
	 * survive each execution, so unchanged parameters are sent again.
	 */
	private final Map<Integer, byte[]> parameters = new HashMap<Integer, byte[]>();
	/**
	 * Read by select for its single poll; zero or less falls back to DEFAULT_QUERY_TIMEOUT.
	 */
	private int queryTimeout;
	/**
	 * Checked by matcher before every execution. Setting it is all close does, so the connection's
	 * consumer and producer stay open.
	 */
	private boolean closed;

	/**
	 * With no stored query, executeQuery() and executeUpdate() hand null to matcher, which fails;
	 * only the String overloads are usable then.
	 */
	public KafkaPreparedStatement(KafkaConnection connection) {
		this(connection, null);
	}

	public KafkaPreparedStatement(KafkaConnection connection, String query) {
		this.connection = connection;
		this.query = query;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return executeQuery(query);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Throws before any Kafka call when the SQL is not a plain SELECT, so a failed match never
		// creates a consumer.
		Matcher select = matcher(SELECT, sql);
		return select(select.group(1));
	}

	@Override
	public int executeUpdate() throws SQLException {
		return executeUpdate(query);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// An INSERT-shaped string is required here, so a SELECT passed to executeUpdate fails as
		// unknown SQL.
		Matcher insert = matcher(INSERT, sql);
		return insert(insert.group(1));
	}

	private Matcher matcher(Pattern pattern, String sql) throws SQLException {
		// The closed check comes first, so a closed statement reports that state even for
		// unparseable SQL.
		if (closed) throw new SQLException(Messages.getString("KafkaPreparedStatement.1"));
		// Null SQL is matched as the empty string, which neither pattern accepts, so it fails with
		// the unknown-SQL message followed by "null".
		Matcher matcher = pattern.matcher(sql == null ? "" : sql);
		if (!matcher.matches()) throw new SQLException(Messages.getString("KafkaPreparedStatement.0") + sql);
		return matcher;
	}

	private ResultSet select(String topic) throws SQLException {
		Properties props = connection.getProperties();
		// Keys and values are read as raw byte arrays, which rows stores unchanged in the
		// VARBINARY KEY and VALUE columns.
		props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
		props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
		// Without auto-commit, the consumer must not commit on its own; offsets then move only
		// through cw.offsets when the connection commits.
		if (!connection.getAutoCommit()) props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
		try {
			ConsumerWrapper cw = connection.createConsumer(props);
			cw.consumer.subscribe(Collections.singletonList(topic));
			// One poll is the whole query: whatever arrives within the timeout is the result.
			// Example: setQueryTimeout(20) waits up to 20 seconds, while 0 waits 5, and later
			// records need another SELECT.
			ConsumerRecords<byte[], byte[]> records = cw.consumer.poll(
					Duration.ofSeconds(queryTimeout > 0 ? queryTimeout : DEFAULT_QUERY_TIMEOUT));
			if (!connection.getAutoCommit()) {
				// In manual-commit mode, the group and this batch go to the connection before the
				// end offsets are recorded, so that a rollback can make the same group read these
				// records again.
				connection.setBaseOffsets(cw.group, records);
				for (TopicPartition partition : records.partitions()) {
					List<ConsumerRecord<byte[], byte[]>> read = records.records(partition);
					// partitions() lists only partitions with records in this batch, so read is
					// never empty. The stored offset is the next one to read: if offsets 4, 5 and
					// 6 were read from a partition, 7 is kept for the commit.
					cw.offsets.put(partition, new OffsetAndMetadata(read.get(read.size() - 1).offset() + 1));
				}
			}
			return rows(records);
		} catch (KafkaException e) {
			// Kafka's runtime exceptions are wrapped so that callers see only SQLException.
			throw new SQLException(e);
		}
	}

	private static CachedRowSet rows(ConsumerRecords<byte[], byte[]> records) throws SQLException {
		RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
		// The column layout is fixed whatever the topic holds. The names are used as both name and
		// label, so getString("TOPIC") and getBytes("KEY") work.
		metaData.setColumnCount(6);
		String[] names = {"TOPIC", "PARTITION", "OFFSET", "TIMESTAMP", "KEY", "VALUE"};
		int[] types = {Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.TIMESTAMP, Types.VARBINARY, Types.VARBINARY};
		for (int i = 0; i < names.length; i++) {
			metaData.setColumnName(i + 1, names[i]);
			metaData.setColumnLabel(i + 1, names[i]);
			metaData.setColumnType(i + 1, types[i]);
		}
		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		rows.setMetaData(metaData);
		for (ConsumerRecord<byte[], byte[]> record : records) {
			// Each record is written through the insert row and then stored. The loop ends with
			// the cursor on the last row, so every record is added after the ones already copied,
			// in the order the poll returned them.
			rows.moveToInsertRow();
			rows.updateString(1, record.topic());
			rows.updateInt(2, record.partition());
			rows.updateLong(3, record.offset());
			rows.updateTimestamp(4, new Timestamp(record.timestamp()));
			rows.updateBytes(5, record.key());
			rows.updateBytes(6, record.value());
			rows.insertRow();
			rows.moveToCurrentRow();
			rows.last();
		}
		// Puts the cursor before the first row, so the caller's first next() lands on the first
		// record; an empty poll gives a set whose first next() is false.
		rows.beforeFirst();
		return rows;
	}

	private int insert(String topic) throws SQLException {
		Properties props = connection.getProperties();
		// Parameters are stored as bytes already, so the producer only needs byte-array
		// serializers.
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
		try {
			ProducerWrapper pw = connection.createProducer(props);
			// Starts a Kafka transaction on the first insert only. The flag makes later inserts
			// join the open transaction, which the connection ends on commit or rollback.
			if (pw.transactional && !pw.openedTransaction) {
				pw.producer.beginTransaction();
				pw.openedTransaction = true;
			}
			Future<RecordMetadata> sent = pw.producer.send(
					new ProducerRecord<byte[], byte[]>(topic, parameters.get(1), parameters.get(2)));
			// Waiting on the future makes broker-side failures surface here as ExecutionException.
			// Without it, the method returns before delivery is known.
			if (pw.synchronousSending) sent.get();
			// One record per INSERT, whether or not delivery was awaited.
			return 1;
		} catch (KafkaException | ExecutionException e) {
			throw new SQLException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the blocking get cleared, so the caller's thread
			// still sees it.
			Thread.currentThread().interrupt();
			throw new SQLException(e);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The SQL type is ignored; a null parameter becomes a null key or value.
		parameters.put(parameterIndex, null);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		// UTF-8 encoding: "é" becomes two bytes, and a reader must decode them as UTF-8 again.
		parameters.put(parameterIndex, x == null ? null : x.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// The value's own scale and precision are passed in. For -1234.56 that is scale 2 and
		// precision 6, which a reader must give back to BigDecimalSerdes.deserialize.
		parameters.put(parameterIndex, x == null ? null : BigDecimalSerdes.serialize(x, x.scale(), x.precision()));
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		parameters.put(parameterIndex, DateSerdes.serialize(x));
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		parameters.put(parameterIndex, TimeSerdes.serialize(x));
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		parameters.put(parameterIndex, TimestampSerdes.serialize(x));
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		queryTimeout = seconds;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connection;
	}

	@Override
	public void close() throws SQLException {
		// Later executions fail in matcher, but parameters and the connection's clients are left
		// as they are.
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * Every method from here to the end throws SQLFeatureNotSupportedException. That includes
	 * execute, batching, clearParameters, setInt, setLong and setObject, so values have to be
	 * passed as bytes, strings, decimals, dates, times or timestamps.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void addBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void addBatch(String arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void cancel() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void clearBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void clearParameters() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String arg0, String[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String arg0, int arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String arg0, int[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String arg0, int arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getMaxRows() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean getMoreResults(int arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getResultSetType() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setArray(int arg0, Array arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(int arg0, InputStream arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(int arg0, InputStream arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(int arg0, Blob arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(int arg0, InputStream arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBoolean(int arg0, boolean arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setByte(int arg0, byte arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(int arg0, Reader arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(int arg0, Clob arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(int arg0, Reader arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCursorName(String arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setDate(int arg0, Date arg1, Calendar arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setDouble(int arg0, double arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setEscapeProcessing(boolean arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setFetchDirection(int arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setFetchSize(int arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setFloat(int arg0, float arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setInt(int arg0, int arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setLong(int arg0, long arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setMaxFieldSize(int arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setMaxRows(int arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNCharacterStream(int arg0, Reader arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(int arg0, Reader arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(int arg0, NClob arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNString(int arg0, String arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNull(int arg0, int arg1, String arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(int arg0, Object arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setPoolable(boolean arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setRef(int arg0, Ref arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setRowId(int arg0, RowId arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setShort(int arg0, short arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTime(int arg0, Time arg1, Calendar arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setURL(int arg0, URL arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setUnicodeStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
