// Stand-in for an outside library that can't be had: only the members this program calls.
package com.ibm.psd.testtools.util;

/**
 * Hexadecimal formatting for messages.
 */
public class HexUtils {
	private HexUtils() {
	}

	/** The value in hex, at least two digits: 0x02. */
	public static String format(int value) {
		return String.format("0x%02X", value);
	}

	/** The value in hex and in decimal: 0x1A (26). */
	public static String formathd(int value) {
		return format(value) + " (" + value + ")";
	}

	/**
	 * Up to max bytes of data from start, in hex, after a colon; "..." marks data that was cut.
	 */
	public static String formatTruncated(byte[] data, int max, int start) {
		StringBuilder buf = new StringBuilder(":");
		int end = Math.min(data.length, start + max);
		for (int i = start; i < end; i++) {
			buf.append(String.format(" %02X", data[i] & 0xFF));
		}
		if (end < data.length) {
			buf.append(" ...");
		}
		return buf.toString();
	}
}
