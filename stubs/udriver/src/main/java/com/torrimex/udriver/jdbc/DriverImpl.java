/*
 * Stand-in for the maker's com.torrimex.udriver.jdbc.DriverImpl, which no registry serves.
 * It accepts the URLs that match its pattern and reports its versions; subclasses connect.
 */
package com.torrimex.udriver.jdbc;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * acceptsURL needs the pattern to match the whole URL, not just a prefix, and returns false for a
 * null URL.
 */
public abstract class DriverImpl implements Driver {

	private final Pattern urlPattern;
	private final int majorVersion;
	private final int minorVersion;

	protected DriverImpl(String urlPattern, int majorVersion, int minorVersion) {
		this.urlPattern = Pattern.compile(urlPattern);
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url != null && urlPattern.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return majorVersion;
	}

	@Override
	public int getMinorVersion() {
		return minorVersion;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
