/*
 * Parses a PDF file with PDFBox and scans its raw bytes for 'number generation obj' headers,
 * listing each header's offset with the parsed object of that number. The constructor parses
 * first, because the scan looks objects up in the parsed list, and it closes the document if the
 * scan fails. The document stays open after construction so the listed objects can be used; done
 * closes it and should follow their use.
 */
package com.fenlavik.testtools.hidetext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdfparser.PDFParser;

class PDFIndexer
{
    private final List<?> objlist;
    private final List<PDFIndexEntry> indices;
    private COSDocument document = null;

    PDFIndexer(File path)
        throws IOException
    {
	objlist = getCOSList(path);
	try {
	    indices = getIndexList(path);
	} catch (IOException | RuntimeException e) {
	    done();
	    throw e;
	}
    }

    private List<?> getCOSList(File path)
        throws IOException
    {
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(path);
	    PDFParser parser = new PDFParser(fis);
	    parser.parse();
	    document = parser.getDocument();
	    return document.getObjects();
	} finally {
	    if (fis != null) fis.close();
	}
    }

    List<PDFIndexEntry> getIndex() {
	return indices;
    }

    private List<PDFIndexEntry> getIndexList(File file)
        throws IOException
    {
	ArrayList<PDFIndexEntry> result = new ArrayList<PDFIndexEntry>();
	int length = (int )file.length();
	DataInputStream dis =
	    new DataInputStream(new FileInputStream(file));
	try {
	    // The file is read through a window of two halves of bufsize bytes each, at most 10000 and
	    // under half the file; e.g. a 1000-byte file gives 499, so 998 bytes are read at first.
	    int bufsize = Math.min((length/2) - 1, 10000);
	    byte[] buffer = new byte[bufsize];
	    byte[] data = new byte[2 * bufsize];
	    dis.readFully(buffer);
	    System.arraycopy(buffer, 0, data, 0, bufsize);
	    dis.readFully(buffer);
	    System.arraycopy(buffer, 0, data, bufsize, bufsize);
	    int nread = 2 * bufsize;

	    int start = 0;
	    int index = 0;
	    while (start+index < length) {
		// Once index passes the first half, the second half moves down and the next chunk, or what
		// is left of the file, fills the top. start, the file offset of data[0], grows by bufsize;
		// e.g. with 10000, index 10001 becomes 1 at start 10000. The half kept ahead lets a header
		// that crosses a chunk edge still match.
		if (index > bufsize) {
		    int len;
		    byte[] b;
		    if (length - nread >= bufsize) {
			len = bufsize;
			b = buffer;
		    } else {
			len = length - nread;
			b = new byte[len];
		    }
		    dis.readFully(b);
		    nread += len;
		    System.arraycopy(data, bufsize, data, 0, bufsize);
		    System.arraycopy(b, 0, data, bufsize, len);
		    start += bufsize;
		    index -= bufsize;
		}
		// A header is digits, whitespace, digits, whitespace and 'obj' followed by whitespace,
		// '<', '[' or '/'; e.g. in '12 0 obj<<' isw1 is 2, idigits2 3, isw2 4 and io 5. Any failed
		// step moves on by one byte.
		if (data[index] >= '0' && data[index] <= '9') {
		    int idigit1 = index;
		    int isw1 = isDigits(data, idigit1);
		    if (isw1 == -1) { index++; continue; }
		    int idigits2 = isWhiteSpace(data, isw1);
		    if (idigits2 == -1) { index++; continue; }
		    int isw2 = isDigits(data, idigits2);
		    if (isw2 == -1) { index++; continue; }
		    int io = isWhiteSpace(data, isw2);
		    if (io == -1) { index++; continue; }
		    if (data[io] == 'o' &&
			data[io+1] == 'b' &&
			data[io+2] == 'j' &&
			(isWhiteSpace(data[io+3]) ||
			    data[io+3] == '<' ||
			    data[io+3] == '[' ||
			    data[io+3] == '/'))
		    {
			StringBuffer buf = new StringBuffer();
			for (int i=idigit1; i<isw1; i++) {
			    buf.append((char )data[i]);
			}
			// Only the first number is used for lookup; the generation is matched but ignored, and
			// the entry records the offset of the first digit.
			int objnum = Integer.parseInt(new String(buf));
			PDFIndexEntry entry =
			    new PDFIndexEntry(start + idigit1, lookupObject(objnum));
			result.add(entry);
			index = io + 3;
			continue;
		    }
		    index++;
		} else {
		    index++;
		}
	    }
	    return result;
	} finally {
	    dis.close();
	}
    }

    /**
     * Returns the index of the whitespace that ends a digit run, or -1 if a non-digit comes first
     * or the array ends.
     */
    private static int isDigits(byte[] b, int index) {
	for (int i=index; i<b.length; i++) {
	    if (isWhiteSpace(b[i])) return i;
	    if (b[i] < '0' || b[i] > '9') return -1;
	}
	return -1;
    }

    /**
     * Skips whitespace and returns the index of the first digit or 'o', or -1 for any other byte
     * or at the end; index itself is returned when that byte is already a digit or 'o'.
     */
    private static int isWhiteSpace(byte[] b, int index) {
	for (int i=index; i<b.length; i++) {
	    if (b[i] == 'o') return i;
	    if (b[i] >= '0' && b[i] <= '9') return i;
	    if (!isWhiteSpace(b[i])) return -1;
	}
	return -1;
    }

    /**
     * Masks to 0..255 so bytes above 0x7F are tested as Latin-1 chars, not negative values.
     */
    private static boolean isWhiteSpace(byte b) {
	char c = (char )(b & 0xFF);
	return Character.isWhitespace(c);
    }

    /**
     * Linear search by object number alone; the first match wins, and null comes back when none
     * matches.
     */
    private COSObject lookupObject(int n) {
	for (int i=0; i<objlist.size(); i++) {
	    COSObject object = (COSObject )objlist.get(i);
	    COSInteger cosint = object.getObjectNumber();
	    int num = cosint.intValue();
	    if (num == n) return object;
	}
	return null;
    }

    void done()
        throws IOException
    {
	if (document != null) document.close();
    }
}
