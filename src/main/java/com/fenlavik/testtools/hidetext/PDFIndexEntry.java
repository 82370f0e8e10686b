/*
 * Pairs the byte offset where an object header's number starts with the parsed object of that
 * number, or null when none matched.
 */
package com.fenlavik.testtools.hidetext;

import org.apache.pdfbox.cos.COSObject;

class PDFIndexEntry
{
    private final long location;
    private final COSObject object;

    PDFIndexEntry(long loc, COSObject o) {
	location = loc;
	object = o;
    }

    long getLocation() {
	return location;
    }

    COSObject getObject() {
	return object;
    }

    @Override
    public String toString() {
	return ("PDFIndexEntry[" + location + "," + object + "]");
    }
}
