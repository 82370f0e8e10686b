package com.fenlavik.testtools.hidetext;

@SuppressWarnings("all")
abstract class AbstractHideText implements IHideText {

	// Stuff needed to keep track of the type of data processed by this handler
	static String getClassName(int c) {
		for (int i=0; i<CLASSES.length; i++) {
			if (c == CLASSES[i]) return NAMES[i];
		}
		return null;
	}
	
	/**
	 * Returns the CLASSES entry, not a position, or -1.
	 */
	static int getClassIndex(String s) {
		for (int i=0; i<CLASSES.length; i++) {
			if (s.equals(NAMES[i])) return CLASSES[i];
		}
		return -1;
	}
	

}
