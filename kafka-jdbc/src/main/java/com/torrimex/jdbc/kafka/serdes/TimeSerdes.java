/*
 * Turns a java.sql.Time into Kafka's eight-byte long encoding of its epoch milliseconds and back,
 * keeping whatever date part the value carries; null maps to null.
 */
package com.torrimex.jdbc.kafka.serdes;

import java.sql.SQLException;
import java.sql.Time;

import org.apache.kafka.common.serialization.Serdes;

/**
 * Time serialization strategy, stored as epoch milliseconds
 */
public class TimeSerdes {

	public static byte[] serialize(Time value) throws SQLException {

		if (value == null) {
			return null;
		}

		return Serdes.Long().serializer().serialize(null, value.getTime());
	}

	public static Time deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		
		// Any input length other than eight bytes makes this call throw.
		long epoch = Serdes.Long().deserializer().deserialize(null, value);

		return new Time(epoch);
	}
	
}
