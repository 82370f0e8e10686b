/*
 * Writes a copy of a PDF file in which the ASCII letters and digits inside text strings of its
 * streams are swapped for characters chosen by rules. The input is first copied whole to the
 * output. PDFIndexer then supplies each object's byte offset and parsed form. Each stream object
 * is read through PDFBox, rewritten by process1, deflated and, only when the result fits within
 * the old Length, written back in place through a RandomAccessFile. The Length value is
 * overwritten digit for digit with space padding, and the new data is followed by its own
 * endstream, endobj and space padding.
 */
package com.fenlavik.testtools.hidetext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

class PDFHandler extends AbstractHandler
{
    private static final int DEBUG = 0;
    private static final int RETRIES = 10;

    private final File ifile;
    private final File ofile;
    /**
     * Null for a class with no configured rule; hideOne then leaves that class unchanged.
     */
    private final Rule capitalrule;
    private final Rule lowercaserule;
    private final Rule digitsrule;

    private final Rule capitalweightedrule = new Rule(IHideText.UC, Rule.RANDOM1, null, IHideText.UC);
    private final Rule lowercaseweightedrule = new Rule(IHideText.LC, Rule.RANDOM1, null, IHideText.LC);
    private final Rule zerodigitsrule = new Rule(IHideText.DIGIT, Rule.FIXED, "0", 0);
    private final Rule capitaletainrule = new Rule(IHideText.UC, Rule.SAMPLED, "ETAIN", 0);
    private final Rule lowercaseetainrule = new Rule(IHideText.LC, Rule.SAMPLED, "etain", 0);
    private final Rule capitaltrule = new Rule(IHideText.UC, Rule.SAMPLED, "T", 0);
    private final Rule lowercasetrule = new Rule(IHideText.LC, Rule.SAMPLED, "t", 0);

    PDFHandler(File input, File output, ArrayList<Rule> rules,
	       boolean cache, String[] exclude, long seed) 
    {
	super(rules, null, null, null, cache, exclude, seed);
	ifile = input;
	ofile = output;
	Rule cr = null;
	Rule lr = null;
	Rule dr = null;
	// Rules are chosen by class: digits, lower case and capitals. A later rule with the same class
	// replaces an earlier one, and a class with no rule stays null.
	for (int j=0; j<ptocamap.size(); j++) {
	    Rule r = ptocamap.get(j);
	    if (r.getIClass() == IHideText.DIGIT) dr = r;
	    else if (r.getIClass() == IHideText.LC) lr = r;
	    else if (r.getIClass() == IHideText.UC) cr = r;
	}
	capitalrule = cr;
	lowercaserule = lr;
	digitsrule = dr;
    }

    /**
     * The task may be null, in which case no progress or cancel checks are made.
     */
    public void process(HtTask task)
        throws IOException
    {
	PDFIndexer indexer = new PDFIndexer(ifile);
	List<PDFIndexEntry> index = indexer.getIndex();

	DataInputStream dis =
	    new DataInputStream(new FileInputStream(ifile));
	DataOutputStream dos =
	    new DataOutputStream(new FileOutputStream(ofile));
	long length = ifile.length();
	long ncopied = 0;
	byte[] ibuf = new byte[16384];
	try {
	    // Copies in 16384-byte blocks while more than a block remains, then the rest in one
	    // exactly sized read; a 40000-byte file goes as 16384, 16384 and 7616.
	    while (ncopied < length) {
		if (length > ncopied + ibuf.length) {
		    dis.readFully(ibuf);
		    dos.write(ibuf);
		    ncopied += ibuf.length;
		} else if (length > ncopied) {
		    int len = (int )(length - ncopied);
		    byte[] fbuf = new byte[len];
		    dis.readFully(fbuf);
		    dos.write(fbuf);
		    ncopied += len;
		}
	    }
	} finally {
	    dis.close();
	    dos.close();
	}

	// Both counts are the file length, since the rewrites below only overwrite bytes of the copy
	// in place.
	nread = (int )ncopied;
	nwrite = (int )ncopied;

	// Patches go into the finished copy, so an early return on cancel leaves a full copy with only
	// the streams handled so far rewritten; the finally still closes both files and sets 100
	// percent.
	RandomAccessFile raf = new RandomAccessFile(ofile, "rw");
	try {
	    for (int i=0; i<index.size(); i++) {
		if (task != null) {
		    if (task.isCanceled()) return;
		    // Percent counts the objects started, e.g. object 3 of 8 gives 37.
		    task.setPercent(100*i/index.size());
		}
		PDFIndexEntry entry = index.get(i);
		COSObject object = entry.getObject();
		String type = getString(object, "Type");
		COSInteger cosint = object.getObjectNumber();
		int objnum = cosint.intValue();
		String message = "Object " + objnum;
		if (type != null) {
		    message = message + " (" + type + ")";
		}
		if (task != null) {
		    task.setSubtask(message);
		}
		COSBase cosbase = object.getObject();
		if (cosbase instanceof COSStream) {
		    COSStream stream = (COSStream )cosbase;
		    process(entry, stream, raf);
		}
	    }
	} finally {
	    raf.close();
	    indexer.done();
	    if (task != null) task.setPercent(100);
	}
    }

    /**
     * Reads one stream whole, asks process(byte[], int) for a replacement and, if one comes back,
     * overwrites the Length value and the stream data in the output, searching forward from the
     * entry's offset.
     */
    private void process(PDFIndexEntry entry, COSStream stream,
			 RandomAccessFile raf)
        throws IOException
    {
	COSObject obj = entry.getObject();
	String filter = getFilter(obj);
	InputStream is;
	if (filter != null &&
	    (filter.equals("DCTDecode") || filter.equals("LZWDecode")))
	{
	    is = stream.getFilteredStream();
	} else {
	    is = stream.getUnfilteredStream();
	}
	ArrayList<byte[]> bba = new ArrayList<byte[]>();
	// Collects the stream in 8192-byte chunks; a full chunk is kept as read, since each pass
	// allocates a new array, and a short one is trimmed to its length. A read of fewer than 1 byte
	// ends the stream.
	for (;;) {
	    byte[] b = new byte[8192];
	    int nr = is.read(b);
	    if (nr < 1) {
		is.close();
		byte[] b1 = HideTextUtils.listToBytes(bba);
		// -1 when Length is missing or not a direct integer, or when the stream is not
		// FlateDecode, as the rewrite is deflated. No compressed result is at most -1 bytes long,
		// so such a stream is never rewritten.
		int slength = "FlateDecode".equals(filter) ? getInteger(obj, "Length") : -1;
		byte[] outbytes = process(b1, slength);
		if (outbytes != null) {
		    int olen = outbytes.length;
		    // Leaves the file pointer just after '/Length ', on the old value's first digit; if
		    // that text is not found, nothing is written.
		    long lenstart = seekTo(raf, entry.getLocation(), "/Length ");
		    if (lenstart == 0L) return;
		    String s1 = Integer.toString(slength);
		    String s2 = Integer.toString(olen);
		    // olen is at most slength, so the new number never has more digits than the old; e.g.
		    // old 1200 and new 950 are written as '950 ', keeping the dictionary's byte length.
		    for (int j=0; j<s2.length(); j++) {
			raf.write(s2.charAt(j));
		    }
		    if (s1.length() > s2.length()) {
			for (int j=s2.length(); j<s1.length(); j++) {
			    raf.write(' ');
			}
		    }
		    // The second search runs only when the first misses; each seeks back to lenstart and
		    // leaves the pointer just after the end-of-line that begins the data.
		    if (seekTo(raf, lenstart, "stream\n") == 0L &&
			seekTo(raf, lenstart, "stream\r\n") == 0L) return;
		    raf.write(outbytes);
		    String s = "\nendstream\nendobj\n";
		    for (int j=0; j<s.length(); j++) {
			raf.write(s.charAt(j));
		    }
		    // With padding, the span written is olen + 18 + (slength-1-olen) + 1 = slength + 18
		    // bytes; e.g. slength 1200 and olen 1150 gives 1150 + 18 + 49 spaces + 1 = 1218.
		    if (olen < slength-1) {
			for (int j=0; j<(slength-1)-olen; j++) {
			    raf.write(' ');
			}
			raf.write('\n');
		    }
		}
		return;
	    }
	    if (nr == 8192) {
		bba.add(b);
		continue;
	    }
	    byte[] b2 = new byte[nr];
	    System.arraycopy(b, 0, b2, 0, nr);
	    bba.add(b2);
	}
    }

    /**
     * Returns deflated bytes no longer than tlen, or null to leave the stream untouched. Rule sets
     * are tried in order: the configured rules, then the weighted letters (each up to RETRIES
     * times), then ETAIN, then T; the last three turn digits to 0. Each try starts again from a
     * fresh copy of the original bytes.
     */
    private byte[] process(byte[] b, int tlen) {
	// Streams starting with %!PS, or holding any zero byte, are never rewritten.
	if (b.length > 4 &&
	    b[0] == '%' && b[1] == '!' && b[2] == 'P' && b[3] == 'S')
	{
	    return null;
	}
	for (int i=0; i<b.length; i++) {
	    if (b[i] == 0) return null;
	}
	byte[] b2 = new byte[b.length];
	// A try that changes nothing returns null at once, so no later rule set is tried either.
	for (int ntries=0; ntries<RETRIES; ntries++) {
	    System.arraycopy(b, 0, b2, 0, b.length);
	    int nchanged = process1(b2, capitalrule, lowercaserule, digitsrule);
	    // Nothing changed, so the stream can stay as it is.
	    if (nchanged == 0) return null;
	    byte[] outbytes = compress(b2);
	    if (outbytes.length <= tlen) {
		// Each changed character is one byte, so nchanged adds straight to the hidden byte count.
		nptoca += nchanged;
		return outbytes;
	    }
	}
	for (int ntries=0; ntries<RETRIES; ntries++) {
	    System.arraycopy(b, 0, b2, 0, b.length);
	    int nchanged = process1(b2, capitalweightedrule, lowercaseweightedrule, zerodigitsrule);
	    if (nchanged == 0) return null;
	    byte[] outbytes = compress(b2);
	    if (outbytes.length <= tlen) {
		nptoca += nchanged;
		return outbytes;
	    }
	}
	System.arraycopy(b, 0, b2, 0, b.length);
	int nchanged = process1(b2, capitaletainrule, lowercaseetainrule, zerodigitsrule);
	if (nchanged == 0) return null;
	byte[] outbytes = compress(b2);
	if (outbytes.length <= tlen) {
	    nptoca += nchanged;
	    return outbytes;
	}
	System.arraycopy(b, 0, b2, 0, b.length);
	nchanged = process1(b2, capitaltrule, lowercasetrule, zerodigitsrule);
	if (nchanged == 0) return null;
	outbytes = compress(b2);
	if (outbytes.length <= tlen) {
	    nptoca += nchanged;
	    return outbytes;
	}
	return null;
    }

    /**
     * Deflates in the zlib format that Deflater writes by default, at best compression, draining
     * output in buffers the size of the input until finished. The input must not be empty, since a
     * zero-length buffer lets deflate make no progress. process only calls this after process1 has
     * changed at least one byte.
     */
    private byte[] compress(byte[] b2) {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
	deflater.setInput(b2);
	deflater.finish();
	while (!deflater.finished()) {
	    byte[] b3 = new byte[b2.length];
	    int len = deflater.deflate(b3);
	    baos.write(b3, 0, len);
	}
	return baos.toByteArray();
    }

    /**
     * Rewrites, in place and without changing the length, the ASCII letters and digits found in
     * literal strings between BT and ET; one whose class has no rule stays as it is. Inside arrays
     * it also rewrites four-digit hex strings whose high byte is 00. Returns the number of
     * characters changed.
     */
    private int process1(byte[] b, Rule cr, Rule lr, Rule dr) {
	if (b.length > 4 &&
	    b[0] == '%' && b[1] == '!' && b[2] == 'P' && b[3] == 'S')
	{
	    return 0;
	}
	int changed = 0;
	boolean intextobj = false;
	boolean intext = false;
	boolean inarray = false;
	int n = b.length;
	for (int i=0; i<n; i++) {
	    // Bytes above 0x7F sign-extend to chars from 0xFF80 up, so they never match the ASCII
	    // tests below; c2 is 0 at the last byte.
	    char c = (char )b[i];
	    char c2 = (i < n-1) ? (char )b[i+1] : 0;
	    // BT opens a text object only when none is open. ET closes it only outside a literal
	    // string, so an ET inside '(...)' is treated as text. Opening or closing resets the string
	    // and array flags.
	    if (c == 'B' && !intextobj && i < n-1 && c2 == 'T') {
		intextobj = true;
		intext = false;
		inarray = false;
	    } else if (c == 'E' && intextobj && !intext && i < n-1 && c2 == 'T') {
		intextobj = false;
		intext = false;
		inarray = false;
	    } else if (intextobj && c == '(') {
		intext = true;
	    } else if (intextobj && !intext && c == '[') {
		inarray = true;
	    } else if (intextobj && inarray && c == ']') {
		inarray = false;
	    } else if (intext) {
		// A string ends at the first ')'; each letter or digit before it goes through hideOne, and
		// a change is counted only when the byte differs.
		if (c == ')') {
		    intext = false;
		} else if ((c >= '0' && c <= '9') ||
		    (c >= 'a' && c <= 'z') ||
		    (c >= 'A' && c <= 'Z'))
		{
		    b[i] = hideOne(c, cr, lr, dr);
		    if (b[i] != (byte )c) changed++;
		}
	    } else if (inarray && c == '<' && i < n-5 &&
		b[i+1] == '0' && b[i+2] == '0' && b[i+5] == '>')
	    {
		String s = new String(b, i+1, 4);
		int v = Integer.parseInt(s, 16);
		if ((v >= '0' && v <= '9') ||
		    (v >= 'a' && v <= 'z') ||
		    (v >= 'A' && v <= 'Z'))
		{
		    byte b2 = hideOne((char )v, cr, lr, dr);
		    String s2 = Integer.toHexString(b2 & 0xFF);
		    b[i+3] = (byte )s2.charAt(0);
		    b[i+4] = (byte )s2.charAt(1);
		    if (b2 != (byte )v) changed++;
		    // Jumps to '>' so the loop's increment moves past the string; codes that are not
		    // letters or digits are stepped over byte by byte instead.
		    i += 5;
		}
	    }
	}
	return changed;
    }

    /**
     * Picks the rule by character class; a null rule or any other character gives the byte
     * unchanged.
     */
    private byte hideOne(char c, Rule cr, Rule lr, Rule dr) {
	byte result;
	if (c >= '0' && c <= '9' && dr != null) {
	    result = (byte )textscrambler.scramble(c, dr);
	} else if (c >= 'a' && c <= 'z' && lr != null) {
	    result = (byte )textscrambler.scramble(c, lr);
	} else if (c >= 'A' && c <= 'Z' && cr != null) {
	    result = (byte )textscrambler.scramble(c, cr);
	} else {
	    result = (byte )c;
	}
	return result;
    }

    /**
     * Reads forward from pos, at most 1000 bytes or to the end of the file, and returns the offset
     * just past the first match of target, leaving the file pointer there. 0 means not found,
     * which a match can never give, as at least one byte is read first. On a mismatch the match
     * count drops to zero and scanning goes on with the next byte.
     */
    private static long seekTo(RandomAccessFile file, long pos, String target)
        throws IOException
    {
	file.seek(pos);
	long curpos = pos;
	long lastpos = Math.min(pos + 1000, file.length());
	int index = 0;
	while (curpos < lastpos) {
	    char c = (char )file.read();
	    curpos++;
	    if (c == target.charAt(index)) {
		if (++index == target.length()) return curpos;
	    } else {
		index = 0;
	    }
	}
	return 0L;
    }

    @Override
    public void summarize(PrintWriter pw) {
	// Each line is printed only for a positive count, so a run that hid nothing prints no
	// hidden-bytes line.
	if (nread > 0) {
	    pw.println("Number of bytes read             : " + format(nread, 9));
	}
	if (nwrite > 0) {
	    pw.println("Number of bytes written          : " + format(nwrite, 9));
	}
	if (nptoca > 0) {
	    pw.println("Number of bytes hidden           : " + format(nptoca, 9));
	}
    }

    private static String getFilter(COSObject obj) {
	COSBase cosbase = obj.getItem(COSName.FILTER);
	// An array of one filter names that filter; a longer chain gives null, as no filter does.
	if (cosbase instanceof COSArray && ((COSArray )cosbase).size() == 1) cosbase = ((COSArray )cosbase).getObject(0);
	if (!(cosbase instanceof COSName)) return null;
	return ((COSName )cosbase).getName();
    }

    private static int getInteger(COSObject obj, String name) {
	COSBase cosbase = obj.getItem(COSName.getPDFName(name));
	if (cosbase == null ||
	    (!(cosbase instanceof COSInteger))) return -1;
	COSInteger cosint = (COSInteger )cosbase;
	return cosint.intValue();
    }

    /**
     * Only Name values count, e.g. /Type /XObject gives 'XObject'; anything else gives null.
     */
    private static String getString(COSObject obj, String name) {
	COSBase cosbase = obj.getItem(COSName.getPDFName(name));
	if (cosbase == null ||
	    (!(cosbase instanceof COSName))) return null;
	COSName cosname = (COSName )cosbase;
	return cosname.getName();
    }

    /**
     * Prints, with no separators, the characters of every literal string inside BT ... ET in
     * args[0] or in a built-in sample, using the same BT, ET and string rules as process1 without
     * changing anything. Kerning numbers between strings are dropped, so '[(T)79(e)-1(st' prints
     * 'Test'. Arrays and hex strings are not tracked here.
     */
    public static void main(String[] args) {
	String text;
	if (args.length == 0) {
	    text = "BT /F15 17.215 Tf 155.972 666.202\n" +
		"Td[(T)79(e)-1(stGe)-1(n,)-301(TGEdit)-302(an)1(d)-302(T)79(e)-1(st)-302(T)79(o)-26(ol)1(s)-303(Roa)1(dmap)]TJ/F16 11.955 Tf 106.135 -28.892 Td[(Al)28(ex)-326(Q.)-327(S)82(am)1(ple)]TJ\n" +
		"4.55 -23.445 Td[(Marc)27(h)-326(19)1(,)-327(2)1(00)1(7)]TJ/F29 14.346 Tf -194.657 -42.909\n" +
		"Td[(T)93(est)-374(T)93(o)-31(o)1(ls)-374(3.)1(0)]TJ ET 1 0 0 1 72 548.737 cm q";
	} else {
	    text = args[0];
	}
	boolean intextobj = false;
	boolean intext = false;
	int n = text.length();
	for (int i=0; i<n; i++) {
	    char c = text.charAt(i);
	    if (c == 'B' && !intextobj && i < n-1 && text.charAt(i+1) == 'T') {
		intextobj = true;
		intext = false;
	    } else if (c == 'E' && intextobj && !intext && i < n-1 && text.charAt(i+1) == 'T') {
		intextobj = false;
		intext = false;
	    } else if (intextobj && c == '(') {
		intext = true;
	    } else if (intext) {
		if (c == ')') {
		    intext = false;
		} else {
		    System.out.print(c);
		}
	    }
	}
	System.out.println();
    }
}
