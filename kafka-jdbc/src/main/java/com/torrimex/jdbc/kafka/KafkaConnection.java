/*
 * Implements a JDBC connection over Kafka that lazily builds one cached producer and one consumer
 * per group id, and discards them all whenever a transaction ends or the commit mode changes.
 * Outside auto-commit the producer is transactional, and commit or rollback finishes its open
 * transaction and either commits the consumers' offsets or seeks them back. Each consumer carries
 * two offset maps: baseOffsets keeps the first offset seen per partition since the last commit,
 * and offsets is what commit writes. Changing the auto-commit mode requires every tracked
 * statement to be closed.
 */
package com.torrimex.jdbc.kafka;

import com.torrimex.udriver.jdbc.ConnectionImpl;
import com.torrimex.udriver.jdbc.DatabaseMetadataImpl;

import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.TopicPartition;

/**
 * The Kafka connection.
 * 
 * 
 */
public class KafkaConnection extends ConnectionImpl {

	class ProducerWrapper {
		/** The kafka producer. */
		Producer<byte[], byte[]> producer;

		/** Is it transactional? */
		public boolean transactional = false;

		/** Did we open a transaction? */
		public boolean openedTransaction = false;

		/** If we should wait for all the messages to be sent. */
		public boolean synchronousSending = true;

		/** Closes the producer */
		public void close() {
			producer.close();
		}
	}

	/**
	 * Stays null until createProducer runs, and is reset to null by clearConsumersAndProducers.
	 */
	ProducerWrapper producerWrapper;

	/**
	 * Returns the cached producer untouched, ignoring prop, if one exists. Otherwise it edits the
	 * caller's prop in place: transactional.id is set outside auto-commit and removed in
	 * auto-commit. write.mode is removed only after the KafkaProducer has been built from prop.
	 */
	ProducerWrapper createProducer(Properties prop){
		if(producerWrapper != null) return producerWrapper;
		ProducerWrapper pw = new ProducerWrapper();
		if (!autoCommit) {
			pw.transactional = true;
			pw.openedTransaction = false;
			String transactionalId = prop.getProperty("transactional.id");
			if(transactionalId == null){
				// A random id is used only when the caller gave none, so a caller-supplied
				// transactional.id is kept.
				transactionalId = "torrimex-kafka-producer-"+UUID.randomUUID().toString();
				prop.put("transactional.id", transactionalId);
			}
		}else{
			prop.remove("transactional.id");
		}
		KafkaProducer<byte[], byte[]> kp = new KafkaProducer<byte[], byte[]>(prop);
		if (pw.transactional) {
			// Kafka requires initTransactions before a transactional producer can begin any
			// transaction.
			kp.initTransactions();
		}
		if (prop.containsKey("write.mode")
				&& prop.get("write.mode").equals(
						"asynchronous")) {
			pw.synchronousSending = false;
		}
		prop.remove("write.mode");
		pw.producer = kp;
		producerWrapper = pw;
		return pw;
	}

	class ConsumerWrapper {
		/** The Kafka consumer. */
		KafkaConsumer<byte[], byte[]> consumer;

		/* The consumer group */
		public String group;

		/** The initial offsets, a.k.a, before the messages read by the consumer have been marked as read */
		public Map<TopicPartition, OffsetAndMetadata> baseOffsets = new HashMap<TopicPartition, OffsetAndMetadata>();

		/** The offsets to commit. */
		public Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<TopicPartition, OffsetAndMetadata>();

		/** Closes the consumer */
		public void close() {
			// wakeup makes a poll blocked in another thread throw, so that thread is not left
			// waiting on a consumer that is being closed.
			consumer.wakeup();
			consumer.close();
		}
	}

	/**
	 * Keyed by group.id. A missing group.id gives a null key, which HashMap accepts, so such calls
	 * share one consumer.
	 */
	Map<String, ConsumerWrapper> consumers = Collections.synchronizedMap(new HashMap<String, ConsumerWrapper>());

	ConsumerWrapper createConsumer(Properties prop){
		String group = prop.getProperty("group.id");
		// A second call for the same group returns the existing consumer, and the other settings
		// in prop are not applied.
		if(consumers.containsKey(group)) return consumers.get(group);
		KafkaConsumer<byte[], byte[]> kc = new KafkaConsumer<byte[], byte[]>(prop);
		ConsumerWrapper cw = new ConsumerWrapper();
		cw.consumer = kc;
		cw.group = group;
		consumers.put(group, cw);
		return cw;
	}

	/** The properties of this connection. */
	Properties props;
	/** The driver that created this connection. */
	Driver driver;

	/**
	 * For each partition in the batch, it stores the offset of that partition's first record, but
	 * only the first time the partition appears. For example, batches holding offsets 5–9 and then
	 * 10–14 of one partition leave 5 as its base. A consumer must already exist for group.
	 */
	void setBaseOffsets(String group, ConsumerRecords<byte[], byte[]> records){
		ConsumerWrapper cw = consumers.get(group);
		for (TopicPartition topicPartition : records
				.partitions()) {
			if (!cw.baseOffsets.containsKey(topicPartition)) {
				cw.baseOffsets
						.put(topicPartition,
								new OffsetAndMetadata(
										records.records(
												topicPartition).get(0)
										.offset()));
			}
		}
	}
	/**
	 * 
	 * Constructor.
	 * 
	 * @param driver
	 * @param props
	 */
	public KafkaConnection(java.sql.Driver driver, Properties props) {
		this.driver = driver;
		// The krb5.conf setting is copied into the JVM-wide system property only if that property
		// is unset or empty, so an existing JVM value wins and affects every Kerberos user in the
		// process.
		if(props.containsKey("java.security.krb5.conf") &&  (System.getProperty("java.security.krb5.conf")==null || System.getProperty("java.security.krb5.conf").isEmpty()))
			System.setProperty("java.security.krb5.conf", props.getProperty("java.security.krb5.conf"));
		this.props = props;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new DatabaseMetadataImpl(driver, this) {
			@Override
			public String getDatabaseProductName() throws SQLException {
				return "Torrimex Kafka Driver";
			}
		};
	}

	/**
	 * Both factory methods add to this list so that close and setAutoCommit can inspect every
	 * statement.
	 */
	List<Statement> statements = Collections.synchronizedList(new ArrayList<Statement>());
	@Override
	public Statement createStatement() throws SQLException {
		Statement st = new KafkaPreparedStatement(this);
		statements.add(st);
		return st;
	}

	@Override
	public PreparedStatement prepareStatement(String query) throws SQLException {
		PreparedStatement st = new KafkaPreparedStatement(this, query);
		statements.add(st);
		return st;
	}

	@Override
	public String getCatalog() throws SQLException {
		return null;
	}
	@Override
	public void close() throws SQLException {
		// The guard makes repeated close calls do nothing.
		if(!isClosed()){
			for(Statement st : statements){
				if(!st.isClosed()) st.close();
			}
			clearConsumersAndProducers();
			super.close();
		}
	}

	boolean autoCommit = true;

	@Override
	public boolean getAutoCommit() {
		return autoCommit;
	}


	@Override
	public void setAutoCommit(boolean enable) throws SQLException {
		if(this.autoCommit != enable){
			if(enable){
				//we commit the last transaction before we switch to autocommit
				commit();
			}
			// When enabling auto-commit, the commit above has already run before this check can
			// throw. A failure therefore leaves the commit done but the mode unchanged.
			for (Statement st : statements) {
				if(!st.isClosed()) throw new SQLException(Messages.getString("KafkaConnection.0"));
			}
			this.autoCommit = enable;
			//if we switch, we want new consumers/producers
			clearConsumersAndProducers();
		}
	}

	/**
	 * Closes every consumer and the producer, so the next createConsumer or createProducer builds
	 * clients for the current mode.
	 */
	public void clearConsumersAndProducers(){
		for (ConsumerWrapper cw : consumers.values()) {
			cw.close();
		}
		consumers.clear();
		if (producerWrapper != null) {
			producerWrapper.close();
			producerWrapper = null;
		}
	}


	@Override
	public void commit() throws SQLException {
		if (!autoCommit) {
			//we commit the consumers
			for (ConsumerWrapper cw : consumers.values()) {
				// Consumer offsets are committed before the producer transaction. The base offsets
				// then move to the committed positions.
				cw.consumer.commitSync(cw.offsets);
				cw.baseOffsets.clear();
				cw.baseOffsets.putAll(cw.offsets);
				cw.offsets.clear();
			}
			//we commit the transactional producer
			if (producerWrapper != null
					&& producerWrapper.openedTransaction) {
				// flush makes sure every pending send is included before the transaction commits.
				producerWrapper.producer.flush();
				producerWrapper.producer.commitTransaction();
				producerWrapper.openedTransaction = false;
			}

			clearConsumersAndProducers();
		}
	}


	@Override
	public void rollback() throws SQLException {
		if (!autoCommit) {
			//we roll back the transactions
			for (ConsumerWrapper cw : consumers.values()) {
				for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : cw.baseOffsets.entrySet()) {
					// Only partitions still assigned to this consumer are sought, because Kafka
					// rejects a seek on an unassigned partition.
					if(cw.consumer.assignment().contains(entry.getKey()))
						cw.consumer.seek(entry.getKey(), entry.getValue().offset());
				}
				cw.offsets.clear();
				//use base offsets as offsets
				cw.offsets.putAll(cw.baseOffsets);
			}
			if (producerWrapper != null
					&& producerWrapper.openedTransaction) {
				producerWrapper.producer.flush();
				// Flushing first means every send already issued belongs to the transaction that
				// is aborted.
				producerWrapper.producer.abortTransaction();
				producerWrapper.openedTransaction = false;
			}
			clearConsumersAndProducers();
		}
	}

	/**
	 * Returns a new Properties holding the same entries, so edits such as those createProducer
	 * makes to its argument leave the connection's settings unchanged.
	 */
	public Properties getProperties(){
		Properties props = new Properties();
		props.putAll(this.props);
		return props;
	}

}
