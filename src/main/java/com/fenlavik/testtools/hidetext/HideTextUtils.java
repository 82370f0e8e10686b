package com.fenlavik.testtools.hidetext;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Package-private functions that need a place to live.
 */
class HideTextUtils {
	private HideTextUtils() {
	}

	/**
	 * Add up length of chunks of data and concatenate the
	 * chunks
	 * 
	 * @param list List of chunks of data
	 * @return    Byte array with data
	 */
	static byte[] listToBytes(ArrayList<byte[]> list) {
		// Sums the lengths first so the result is allocated once at its exact size. An empty list
		// gives an empty array.
		int totlen = 0;
		for (byte[] chunk : list) {
			totlen += chunk.length;
		}
		byte[] result = new byte[totlen];
		int index = 0;
		for (byte[] chunk : list) {
			System.arraycopy(chunk, 0, result, index, chunk.length);
			index += chunk.length;
		}
		return result;
	}

	/**
	 * The list of regular expressions is considered a white list;
	 * we scramble if an entry matches; otherwise not
	 * 
	 * @param text 						The text to be matched by regexp
	 * @param exclude 					The regular expressions
	 * @return                    matched?
	 */
	static boolean matches(String text, String[] exclude) {
		// A null text or a null list counts as a match, meaning scramble. An empty list matches
		// nothing. Patterns are compiled on every call, and find() lets them match anywhere in the
		// text.
		if (text == null) {
			return true;
		}
		if (exclude == null) {
			return true;
		}
		for (String patstr : exclude) {
			try {
				Pattern pattern = Pattern.compile(patstr);
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) {
					return true;
				}
			} catch (PatternSyntaxException e) {
				// Ignore failed regular expressions for now
			}
		}
		return false;
	}
}
