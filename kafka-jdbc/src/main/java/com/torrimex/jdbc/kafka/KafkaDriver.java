/*
 * Registers a JDBC driver for Kafka URLs, merges an embedded properties block into the connection
 * properties, and unless told to skip, checks that the broker is reachable through an admin client
 * before returning a KafkaConnection.
 */
package com.torrimex.jdbc.kafka;

import com.torrimex.udriver.jdbc.DriverImpl;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * The Kafka JDBC driver.
 * 
 * 
 */
public class KafkaDriver extends DriverImpl {


	/**
	 * Registers the driver.
	 * 
	 * @throws RuntimeException
	 *             if an error occurs during the registration of the driver.
	 */
	static {
		try {
			// This runs when the class loads. A registration failure becomes a RuntimeException,
			// so the class fails to initialize.
			DriverManager.registerDriver(new KafkaDriver());
		} catch (SQLException e) {
			throw new RuntimeException(Messages.getString("KafkaDriver.0")
					+ e.getMessage());
		}
	}

	/**
	 * 
	 * Constructor.
	 * 
	 */
	public KafkaDriver() {
		// The pattern accepts any suffix after either of the two kafka prefixes.
		super(
				"jdbc:drarara:kafka(.*)"
						+ "|jdbc:torrimex:kafka(.*)",
						1, 0);
	}

	final static String IGNORE_TEST_PROPERTY = "_stb.kafka.ignore.test";
	final static String OTHER_CONNECTION_PROPERTIES = "otherConnectionProperties";
	final static String JDBC_CONNECTION_PROPERTY_PREFIX = "JDBC.PROPERTY.";

	/**
	 * The otherConnectionProperties value is parsed as properties text, with the JDBC.PROPERTY.
	 * prefix dropped from its keys, and its entries override the same keys. For example,
	 * "JDBC.PROPERTY.group.id=g1" plus "acks=all" yields group.id=g1 and acks=all. The block key
	 * itself is removed afterwards.
	 */
	public Properties loadPropsAndHandleOtherConnectionProperties(Properties prop){
		Properties props = new Properties();
		props.putAll(prop);
		Properties otherConnectionProperties = new Properties();

		//we process the other connection properties "column".
		if((props.get(OTHER_CONNECTION_PROPERTIES))!=null){
			try {
				otherConnectionProperties.load(new StringReader((props.get(OTHER_CONNECTION_PROPERTIES).toString())));
				for(Map.Entry<Object, Object> p : otherConnectionProperties.entrySet()){
					String key = p.getKey().toString().startsWith(JDBC_CONNECTION_PROPERTY_PREFIX)?p.getKey().toString().replace(JDBC_CONNECTION_PROPERTY_PREFIX, ""):p.getKey().toString();
					String value = p.getValue().toString();
					props.setProperty(key, value);
				}
				props.remove(OTHER_CONNECTION_PROPERTIES);
			} catch (IOException e) {
				throw new RuntimeException(Messages.getString("KafkaProperties.0"));
			}
		}


		return props;
	}

	@Override
	public Connection connect(String url, final Properties prop) throws SQLException {
		// JDBC asks for null when the URL belongs to another driver.
		if (!acceptsURL(url)) {
			return null;
		}
		Properties props = loadPropsAndHandleOtherConnectionProperties(prop);

		//We verify that we can connect to the kafka broker
		if (!props.containsKey(IGNORE_TEST_PROPERTY)
				|| (props.get(IGNORE_TEST_PROPERTY) != null
				&& !Boolean.valueOf((String) props.get(IGNORE_TEST_PROPERTY)))) {
			// The driver's own class loader is set as the context loader while Kafka builds the
			// admin client, and the finally block restores the previous loader.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(
					getClass().getClassLoader());
			AdminClient adc = null;
			try {
				adc = AdminClient.create(props);
				// This blocks until the cluster id arrives. Any failure here is rethrown as an
				// SQLException.
				adc.describeCluster().clusterId().get();
			} catch (InterruptedException e) {
				// The interrupt flag is restored so callers can still see the interruption.
				Thread.currentThread().interrupt();
				throw new SQLException(e);
			} catch (Exception e) {
				throw new SQLException(e);
			} finally {
				if (adc != null) {
					adc.close();
				}
				// reset to previous loader
				Thread.currentThread().setContextClassLoader(cl);
			}
		}
		return new KafkaConnection(this, props);
	}

}
