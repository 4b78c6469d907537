/*
 * Turns a java.sql.Date into the eight-byte big-endian long of Kafka's long serializer, holding
 * its epoch milliseconds, and back again; null maps to null both ways.
 */
package com.torrimex.jdbc.kafka.serdes;

import java.sql.Date;
import java.sql.SQLException;

import org.apache.kafka.common.serialization.Serdes;

/**
 * Date serialization strategy, stored as epoch milliseconds
 */
public class DateSerdes {

	public static byte[] serialize(Date value) throws SQLException {

		if (value == null) {
			return null;
		}

		return Serdes.Long().serializer().serialize(null, value.getTime());
	}

	public static Date deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		
		// Input that is not exactly eight bytes long makes Kafka's long deserializer throw here.
		long epoch = Serdes.Long().deserializer().deserialize(null, value);

		return new Date(epoch);
	}
	
}
