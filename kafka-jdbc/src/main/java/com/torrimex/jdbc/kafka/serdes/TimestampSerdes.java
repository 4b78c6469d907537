/*
 * Turns a java.sql.Timestamp into Kafka's eight-byte long encoding of its epoch milliseconds and
 * back; null maps to null both ways.
 */
package com.torrimex.jdbc.kafka.serdes;

import java.sql.Timestamp;

import org.apache.kafka.common.serialization.Serdes;

/**
 * Timestamp serialization strategy, stored as epoch milliseconds
 */
public class TimestampSerdes {

	public static byte[] serialize(Timestamp value) {
		if (value == null) {
			return null;
		}

		// getTime gives whole milliseconds only, so nanoseconds below one millisecond are lost and
		// come back as zero.
		long millis = value.getTime();
		return Serdes.Long().serializer().serialize(null, millis);
	}

	public static Timestamp deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		
		long epoch = Serdes.Long().deserializer().deserialize(null, value);
		
	    return new Timestamp(epoch);
	}
		
}
