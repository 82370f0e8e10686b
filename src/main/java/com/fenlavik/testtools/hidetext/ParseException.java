/*
 * An unchecked exception carrying a message and, optionally, its cause.
 */
package com.fenlavik.testtools.hidetext;

class ParseException extends RuntimeException
{
    ParseException(String s) {
        super(s);
    }

    ParseException(String s, Throwable t) {
	super(s, t);
    }
}
