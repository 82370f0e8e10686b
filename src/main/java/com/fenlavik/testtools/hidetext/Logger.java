package com.fenlavik.testtools.hidetext;

import java.util.ArrayList;

/**
 * Keeps the input and output strings of the scrambler, in order, up to the first MAX pairs.
 */
class Logger {
	private static final int MAX = 1000;
	private final ArrayList<String> keys = new ArrayList<String>();
	private final ArrayList<String> values = new ArrayList<String>();

	void add(String key, String value) {
		if (keys.size() < MAX) {
			keys.add(key);
			values.add(value);
		}
	}

	String[] getKeys() {
		return keys.toArray(new String[keys.size()]);
	}

	String[] getValues() {
		return values.toArray(new String[values.size()]);
	}
}
