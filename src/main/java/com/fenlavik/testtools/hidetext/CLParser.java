package com.fenlavik.testtools.hidetext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads the words of an option file. Words are separated by white space across any number of
 * lines; a word in double quotes may hold white space.
 */
class CLParser {
	ArrayList<String> parse(File file) throws IOException {
		ArrayList<String> words = new ArrayList<String>();
		Reader reader = new FileReader(file);
		try {
			StringBuilder word = null;
			boolean quoted = false;
			for (int c = reader.read(); c != -1; c = reader.read()) {
				if (!quoted && Character.isWhitespace(c)) {
					if (word != null) {
						words.add(word.toString());
						word = null;
					}
				} else {
					if (word == null) {
						word = new StringBuilder();
					}
					if (c == '"') {
						quoted = !quoted;
					} else {
						word.append((char) c);
					}
				}
			}
			if (word != null) {
				words.add(word.toString());
			}
		} finally {
			reader.close();
		}
		return words;
	}
}
