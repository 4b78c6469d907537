package com.torrimex.jdbc.kafka.serdes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.SQLException;

/**
 * BigDecimal serialization strategy.
 * Just the unscaled value is kept; scale and precision are supplied by the caller when reading it back.
 */
public class BigDecimalSerdes {

	public static byte[] serialize(BigDecimal value, int scale, int precision) throws SQLException {
		if (value == null) {
			return null;
		}

		// a strict check is done between the configured scale and the actual one
		// if a change occurs, serialize will fail (it would lead to data corruption when deserialize will occur with a different scale than the configured one)
		if (value.scale() != scale) {
			throw new SQLException(Messages.getString("BigDecimalSerdes.0")); //$NON-NLS-1$
		}

		// Only the two's-complement bytes of the unscaled value are stored, so 12.34 at scale 2 is
		// kept as 1234, i.e. 0x04 0xD2.
		return value.unscaledValue().toByteArray();
	}
	
	public static BigDecimal deserialize(byte[] value, int scale, int precision) {
		if (value == null) {
			return null;
		}

	    // This rounds to precision digits when the unscaled value has more, and a precision of 0
	    // means no rounding.
	    return new BigDecimal(new BigInteger(value), scale, new MathContext(precision));
	}
}
