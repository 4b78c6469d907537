package com.torrimex.jdbc.kafka;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of this package's errors, from the messages.properties bundle beside it.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.torrimex.jdbc.kafka.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
