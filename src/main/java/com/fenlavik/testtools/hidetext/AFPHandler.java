/*
 * Reads an AFP file as a stream of structured fields and writes a copy in which text, bar code
 * data, graphics and images are scrambled or replaced. Each field has a two-byte length, a
 * three-byte code in the 0xD3xxxx range and, when has5A is set, a leading 0x5A byte. getNextAFP
 * merges consecutive fields with the same code into one array. process then picks the handling by
 * that code and by the current location bit. Content is pulled out with getContentBytes, changed
 * in place, and put back with setContentBytes, so field lengths and headers are kept. Counters
 * inherited from AbstractHandler record the work done, and nread also drives the progress
 * percentage.
 */
package com.fenlavik.testtools.hidetext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

@SuppressWarnings("all")
class AFPHandler extends AbstractHandler {

	/**
	 * Lower bound for the debug level: the constructor keeps the larger of this and the requested
	 * level.
	 */
	private static final int	DEBUG	= 0;
	/**
	 * Bit in the flag byte at offset 5; when set, byte 8 holds the length of an extension that is
	 * part of the header.
	 */
	private static final int	EXT		= 0x80;				// Extension flag
	/**
	 * Bit in the flag byte at offset 5; when set, padding ends the field, and its length is in the
	 * last byte, or in the two bytes before it if the last byte is zero.
	 */
	private static final int	PAD		= 0x08;				// Padding flag

	private static final int	TLE		= 0xD3A090;			// Tag Logical Element
	private static final int	PTX		= 0xD3EE9B;			// Presentation text
	private static final int	BDT		= 0xD3A8A8;			// Begin Document
	private static final int	BRG		= 0xD3A8C6;			// Begin Resource Group
	private static final int	BPG		= 0xD3A8AF;			// Begin page
	private static final int	BGR		= 0xD3A8BB;			// Begin Graphics
	private static final int	GDD		= 0xD3A6BB;			// Graphics Data Descriptor
	private static final int	GAD		= 0xD3EEBB;			// Graphics Data
	private static final int	NOP		= 0xD3EEEE;			// No Operation

	private static final int	BPT		= 0xD3A89B;			// Begin Presentation Text Object
	private static final int	BOC		= 0xD3A892;			// Begin Object Container

	private static final int	BIM		= 0xD3A8FB;			// Begin Image
	private static final int	IPD		= 0xD3EEFB;			// Image Picture Data
	private static final int	EIM		= 0xD3A9FB;			// End Image

	private static final int	IID		= 0xD3A67B;			// Image Input Descriptor
	private static final int	IOC		= 0xD3A77B;			// Image Output Control
	private static final int	BII		= 0xD3A87B;			// Begin IM Image
	private static final int	EII		= 0xD3A97B;			// End IM Image
	private static final int	ICP		= 0xD3AC7B;			// Image Cell Position

	/**
	 * Compared with byte 1 of each triplet in TLE content; the other structured field codes are
	 * compared with the 24-bit value built from bytes 2 to 4.
	 */
	private static final int	AV		= 0x36;				// Attribute Value triplet
	private static final int	BBC		= 0xD3A8EB;			// Begin Bar Code Object
	private static final int	EBC		= 0xD3A9EB;			// End Bar Code Object
	private static final int	BDD		= 0xD3A6EB;			// Bar Code Data Descriptor
	private static final int	BDA		= 0xD3EEEB;			// Bar Code Data

	private final File			ifile;
	private final File			ofile;
	/**
	 * File size taken once at construction and used as the denominator for progress.
	 */
	private final long			inlength;

	private final int			debug;
	private final boolean		xioca;
	private final boolean		xim;
	private final int			gocamode;
	private final boolean		sbcoca;

	/**
	 * Location masks are ANDed with the current location bit; a mask of zero turns off that kind
	 * of scrambling.
	 */
	private final int			plocation;
	private final int			glocation;
	private final int			nlocation;
	private final ArrayList<Rule>	nopmap;
	private final String		nopenc;
	private final int			tlocation;
	private final ArrayList<Rule>	tlemap;
	private final String		tleenc;

	/**
	 * When true, every field is read with and written with a preceding 0x5A byte.
	 */
	private final boolean		has5A;

	AFPHandler(File inputFile, File outputFile, boolean carriageControl, int debugLevel, boolean removeIoca, boolean xim, int gocaMode, boolean sbcocaFlag, int ptocaLocation,
			ArrayList<Rule> ptocaMap, String ptocaEnc, int gocaLocation, ArrayList<Rule> gocaMap, String gocaEnc, int nopLocation, ArrayList<Rule> nopMap, String nopEnc, int tleLocation,
			ArrayList<Rule> tleMap, String tleEnc, boolean cache, String[] exclude, long seed) {
		super(ptocaMap, ptocaEnc, gocaMap, gocaEnc, cache, exclude, seed);
		this.ifile = inputFile;
		this.ofile = outputFile;
		this.inlength = ifile.length();
		this.has5A = carriageControl;
		this.debug = Math.max(debugLevel, DEBUG);
		this.xioca = removeIoca;
		this.xim = xim;
		this.gocamode = gocaMode;
		this.sbcoca = sbcocaFlag;
		this.plocation = ptocaLocation;
		this.glocation = gocaLocation;
		this.nlocation = nopLocation;
		this.nopmap = nopMap;
		this.nopenc = nopEnc;
		this.tlocation = tleLocation;
		this.tlemap = tleMap;
		this.tleenc = tleEnc;
	}

	/**
	 * Process the entire input file
	 *
	 * @param task
	 *            the object used to communicate with the GUI; may be <code>null</code>
	 */
	@Override
	public void process(HtTask task) throws IOException {
		// While true, incoming fields are not copied to the output; it is set at BII and cleared
		// after EIM, EII or EBC.
		boolean skipping = false;
		DataInputStream dis = new DataInputStream(new FileInputStream(ifile));
		FileOutputStream fos = new FileOutputStream(ofile);
		// Default scrambler used if graphics data arrives before any GDD has been seen.
		GOCAScrambler gs = new GOCAScrambler();
		IMScrambler ims = null;

		// The value -1 means no BDD has been seen, so BDA content is left unchanged.
		int bctype = -1;
		int bcmod = -1;

		// Location bit, matched against the configured location masks
		int location = IHideText.HEADER;

		while (task == null || !task.isCanceled()) {
			byte[] sf = getNextAFP(dis);
			if (sf == null)
				break;
			if (task != null) {
				// The product is computed as a long because 100 * nread would overflow an int
				// beyond about 21 MB; for example, 30,000,000 of 60,000,000 bytes gives 50.
				task.setPercent((int) (100L * nread / inlength));
			}
			int code = 256 * 256 * (sf[2] & 255) + 256 * (sf[3] & 255) + (sf[4] & 255);
			if (debug > 2) {
				System.out.println("Read " + Integer.toHexString(code).toUpperCase() + ", length = " + sf.length);
			}

			// Only begin-type fields are checked for a name to show in the GUI.
			if (task != null && (code == BDT || code == BPG || code == BRG || code == BBC || code == BGR || code == BPT || code == BIM || code == BOC)) {
				String n = getName(sf);
				if (n != null) {
					task.setSubtask(n);
				}
			}

			if (code == BDT) {
				location = IHideText.DOCUMENT;
			} else if (code == BRG && location == IHideText.HEADER) {
				location = IHideText.RESOURCES;
			} else if (code == BPG) { // Begin Page
				npages++;
			} else if (code == IPD && xioca) { // Image Picture Data
				write(fos, GRAYIOCA);
				nxioca++;
				continue;
			} else if (code == BDD && sbcoca) {
				byte[] bsd = getContentBytes(sf);
				// Bytes 12 and 13 of the descriptor content are stored as the bar code type and
				// modifier that hideBCOCAText uses for the following BDA fields.
				bctype = bsd[12] & 255;
				bcmod = bsd[13] & 255;
			} else if (code == BDA && sbcoca && bctype != -1) {
				byte[] bsa = getContentBytes(sf);
				hideBCOCAText(bsa, bctype, bcmod);
				setContentBytes(sf, bsa);
			} else if (code == EBC && sbcoca) {
				bctype = -1;
				bcmod = -1;
			} else if (code == PTX && ptocamap != null && (location & plocation) != 0) {
				byte[] contents = getContentBytes(sf);
				scanPTOCA(contents);
				setContentBytes(sf, contents);
			} else if (code == GDD && (gocamode == IHideText.GOCACOMMANDS || gocamode == IHideText.GOCAEMPTY)) {
				// A new scrambler per descriptor, so state from one graphics object does not carry
				// into the next.
				gs = new GOCAScrambler();
				gs.gdd(getContentBytes(sf));
			} else if (code == GAD && gocamode != 0) {
				if (gocamode == IHideText.GOCAEMPTY) {
					byte[] goca = gs.getEmptyGOCA();
					// start is 22 bytes and end is 2, so length equals bytes.length; segl counts
					// the GOCA bytes plus end. For a 10-byte GOCA, length is 34 and segl is 12.
					int length = goca.length + 22 + 2;
					int segl = goca.length + 2;
					byte[] start = { (byte) (length / 256), (byte) (length % 256), (byte) 0xd3, (byte) 0xee, (byte) 0xbb, // Intro
							(byte) 0x00, (byte) 0x00, (byte) 0x00, //
							(byte) 0x70, (byte) 0x0c, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, //
							(byte) 0x00, (byte) 0x10, (byte) (segl / 256), (byte) (segl % 256), //
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };
					byte[] end = { (byte) 0x71, (byte) 0x00 };
					byte[] bytes = new byte[goca.length + start.length + end.length];
					System.arraycopy(start, 0, bytes, 0, start.length);
					System.arraycopy(goca, 0, bytes, start.length, goca.length);
					System.arraycopy(end, 0, bytes, start.length + goca.length, end.length);
					write(fos, bytes);
					nxgoca++;
					// continue ensures only the generated field is written, not the original GAD.
					continue;
				} else if (gocamode == IHideText.GOCACOMMANDS) {
					// Text is scanned before scrambleGOCA runs; setContentBytes then fills the
					// existing data areas, so the scrambled result must supply at least as many
					// bytes as were extracted.
					byte[] contents = getContentBytes(sf);
					if (gocamap != null && (location & glocation) != 0) {
						scanGOCA(contents);
					}
					byte[] goca = gs.scrambleGOCA(contents);
					setContentBytes(sf, goca);
					ngoca += goca.length;
				} else if (gocamap != null && (location & glocation) != 0) {
					byte[] contents = getContentBytes(sf);
					scanGOCA(contents);
					setContentBytes(sf, contents);
				}
			} else if (code == BII && xim) {
				// From here, fields are not copied until an end field; the image is collected in
				// ims and emitted at EII.
				ims = new IMScrambler();
				skipping = true;
			} else if (code == IOC && xim) {
				// IOC, IID and ICP depend on an earlier BII having created ims.
				byte[] contents = getContentBytes(sf);
				ims.ioc(contents);
			} else if (code == IID && xim) {
				byte[] contents = getContentBytes(sf);
				ims.iid(contents);
			} else if (code == ICP && xim) {
				byte[] contents = getContentBytes(sf);
				ims.icp(contents);
			} else if (code == EII && xim) {
				byte[] b = ims.getMODCA(has5A);
				// The rebuilt image goes straight to the stream, bypassing write, so nwrite is
				// updated here. EII itself is not written, because skipping is only cleared after
				// the write check.
				fos.write(b);
				ims = null;
				nwrite += b.length;
				nim++;
			} else if (code == NOP && nopmap != null && (location & nlocation) != 0) {
				byte[] contents = getContentBytes(sf);
				byte[] hidden = convert(textscrambler.scramble(convert(contents, nopenc), nopmap), nopenc);
				// Only contents.length bytes are copied back, so the field length never changes
				// even if the re-encoded text is longer.
				System.arraycopy(hidden, 0, contents, 0, contents.length);
				setContentBytes(sf, contents);
				nnop += contents.length;
			} else if (code == TLE && tlemap != null && (location & tlocation) != 0) {
				byte[] contents = getContentBytes(sf);
				scanTLE(contents);
				setContentBytes(sf, contents);
			}
			if (!skipping) {
				write(fos, sf);
			}
			// Cleared after the write check, so the end field itself is also left out while
			// skipping.
			if (code == EIM || code == EII || code == EBC) {
				skipping = false;
			}
		}
		fos.flush();
		fos.close();
		dis.close();
		if (task != null) {
			task.setPercent(100);
		}
	}

	/**
	 * Lookahead: the first field of the next run, read while merging and returned by the next
	 * call.
	 */
	private byte[] next = null;

	/** Get the next AFP SF, merged with any directly following SFs of the same type. */
	private byte[] getNextAFP(DataInputStream dis) throws IOException {
		// For example, three adjacent PTX fields come back as one array holding all three fields,
		// each with its own header; getContentBytes and write walk them by their individual
		// lengths.
		ArrayList<byte[]> list = new ArrayList<byte[]>();

		byte[] record;
		if (next != null) {
			record = next;
			next = null;
		} else {
			record = getNextOneAFP(dis);
		}
		if (record == null)
			return null;
		list.add(record);

		int code = 256 * 256 * (record[2] & 255) + 256 * (record[3] & 255) + (record[4] & 255);

		for (;;) {
			byte[] b = getNextOneAFP(dis);
			if (b == null)
				break;
			int code2 = 256 * 256 * (b[2] & 255) + 256 * (b[3] & 255) + (b[4] & 255);
			if (code == code2) {
				list.add(b);
			} else {
				next = b;
				break;
			}
		}
		return HideTextUtils.listToBytes(list);
	}

	/** Read a single AFP SF. */
	private byte[] getNextOneAFP(DataInputStream dis) throws IOException {
		// Offset where this field (including any 0x5A) starts, used in error messages.
		int lastread = nread;
		// carriage control
		if (has5A) {
			int b = dis.read();
			if (b == -1)
				return null;
			if (b != 0x5A)
				throw new IOException("Expected 0x5A carriage control character at byte " + nread + ", but got 0x" + Integer.toHexString(b).toUpperCase());
			nread++;
		}
		// length
		int b1 = dis.read();
		if (b1 == -1)
			return null;
		int b2 = dis.read();
		int length = 256 * (b1 & 255) + (b2 & 255);
		// The length counts itself and covers at least the 8-byte header.
		if (length < 8 || length > 32767)
			throw new IOException("Bad AFP length read (" + length + " = 0x" + Integer.toHexString(length).toUpperCase() + ") at byte " + lastread);
		byte[] result = new byte[length];
		result[0] = (byte) b1;
		result[1] = (byte) b2;
		// readFully throws EOFException if the file ends inside a field.
		dis.readFully(result, 2, length - 2);
		nread += length;
		nsf++;
		int code = 256 * 256 * (result[2] & 255) + 256 * (result[3] & 255) + (result[4] & 255);
		// Any code outside 0xD30000 to 0xD3FFFF means the stream is not aligned on a field, so
		// reading stops with an error.
		if (code < 0xD30000 || code > 0xD3FFFF)
			throw new IOException("Bad AFP code read (" + code + " = 0x" + Integer.toHexString(code).toUpperCase() + ") at byte " + lastread);
		return result;
	}

	/** Extract the byte array contained inside a AFP structured field */
	private byte[] getContentBytes(byte[] data) {
		int code = 256 * 256 * (data[2] & 255) + 256 * (data[3] & 255) + (data[4] & 255);
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int index, length;
		// Walks each merged field by its own length and joins their data areas.
		for (index = 0; index < data.length; index += length) {
			length = 256 * (data[index] & 255) + (data[index + 1] & 255);
			// Extension and padding bytes are left out, as setContentBytes leaves them.
			int headlen = 8 + ((data[index + 5] & EXT) != 0 ? data[index + 8] & 255 : 0);
			int len2 = length - headlen;
			if ((data[index + 5] & PAD) != 0) {
				// Example: a 20-byte field with no extension and a last byte of 3 gives 20 - 8 - 3
				// = 9 content bytes.
				len2 -= data[index + length - 1] != 0 ? data[index + length - 1] & 255 : 256 * (data[index + length - 3] & 255) + (data[index + length - 2] & 255);
			}
			byte[] b = new byte[len2];
			System.arraycopy(data, index + headlen, b, 0, len2);
			list.add(b);
		}
		return HideTextUtils.listToBytes(list);
	}

	/** Insert a byte array into an AFP structured field */
	private void setContentBytes(byte[] data, byte[] contents) {
		// Inverse of getContentBytes: consecutive slices of contents are copied into each field's
		// data area, and cindex tracks how much has been used.
		int index, cindex, length, len2;
		index = cindex = 0;
		while (index < data.length) {
			length = 256 * (data[index] & 255) + (data[index + 1] & 255);
			if (length < 8 || length > 32767)
				throw new RuntimeException("Read bad length: " + length + " (" + Integer.toHexString(length) + ")");
			boolean extflag = (data[index + 5] & EXT) != 0;
			boolean padflag = (data[index + 5] & PAD) != 0;
			int headlen = 8;
			if (extflag) {
				int extlen = data[index + 8] & 255;
				headlen += extlen;
			}
			len2 = length - headlen;
			if (padflag) {
				int padlen;
				if (data[index + length - 1] != 0) {
					padlen = data[index + length - 1] & 255;
				} else {
					padlen = 256 * (data[index + length - 3] & 255) + (data[index + length - 2] & 255);
				}
				// The padding can be no longer than the data area after the header.
				if (padlen > 32759 || padlen > len2)
					throw new RuntimeException("Bad pad length: " + padlen + " (" + Integer.toHexString(padlen) + ")");
				len2 -= padlen;
			}
			int off2 = index + headlen;
			System.arraycopy(contents, cindex, data, off2, len2);
			index += length;
			cindex += len2;
		}
	}

	/** Scan TLE triplets and scramble the attribute values */
	private void scanTLE(byte[] b) {
		int index, length, code;
		// Each triplet starts with its total length (including the 2-byte length and code) and a
		// code byte; for example, a 10-byte AV triplet has 8 value bytes.
		for (index = 0; index < b.length; index += length) {
			length = b[index] & 255;
			code = b[index + 1] & 255;
			if (code == AV) {
				byte[] b2 = new byte[length - 2];
				System.arraycopy(b, index + 2, b2, 0, length - 2);
				String text = convert(b2, tleenc);
				String hidden = textscrambler.scramble(text, tlemap);
				byte[] b3 = convert(hidden, tleenc);
				// Exactly length - 2 bytes are copied back, so the scrambled text must encode to
				// at least that many bytes and the triplet size is kept.
				System.arraycopy(b3, 0, b, index + 2, length - 2);
				ntle += length - 2;
			}
		}
	}

	/** Write back the SF out to the disk file */
	private void write(FileOutputStream fos, byte[] sf) throws IOException {
		if (!has5A) {
			fos.write(sf);
			nwrite += sf.length;
		} else {
			// With carriage control, a 0x5A is written before each merged field, and nwrite counts
			// it too.
			for (int index = 0; index < sf.length; index += 256 * (sf[index] & 255) + (sf[index + 1] & 255)) {
				fos.write(0x5A);
				nwrite++;
				int length = 256 * (sf[index] & 255) + (sf[index + 1] & 255);
				fos.write(sf, index, length);
				nwrite += length;
			}
		}
	}

	/**
	 * Buffer reused by getName; the String constructors copy out of it.
	 */
	private final byte[] namebytes = new byte[8];

	/**
	 * Try to get an 8-character name out of the AFP record. The "name" field appears to be optional, so it may or may
	 * not work. The EBCDIC and ASCII code pages differ in several places.
	 */
	private String getName(byte[] sf) {
		// Needs an 8-byte header plus an 8-byte name.
		if (sf == null || sf.length < 16)
			return null;

		int c0, c1;
		if (sf[0] == (byte) 0x5A && sf[3] == 0xD3) {
			if (sf.length < 17)
				return null;
			c0 = sf[9] & 255;
			c1 = sf[10] & 255;
			if (c0 < 32 || c0 > 249 || c1 < 32 || c1 > 249) {
				return null;
			}
			System.arraycopy(sf, 9, namebytes, 0, 8);
		} else {
			// The name is taken from bytes 8 to 15, and the first two bytes must lie in 32 to 249.
			c0 = sf[8] & 255;
			c1 = sf[9] & 255;
			if (c0 < 32 || c0 > 249 || c1 < 32 || c1 > 249) {
				return null;
			}
			System.arraycopy(sf, 8, namebytes, 0, 8);
		}
		boolean isascii = true;
		boolean isebcdic = true;
		// Any byte above 126 rules out ASCII; a byte below 64 or in the listed ranges rules out
		// EBCDIC. If both remain possible, ASCII is used.
		for (int i = 0; i < 8; i++) {
			int c = namebytes[i] & 255;
			if (c > 126)
				isascii = false;
			if (c < 64 || (c >= 66 && c <= 73) || (c >= 81 && c <= 89) || (c >= 98 && c <= 105) || (c >= 112 && c <= 121))
				isebcdic = false;
		}
		if (!isascii && !isebcdic)
			return null;
		if (isascii) {
			return new String(namebytes);
		} else {
			try {
				// The name bytes are decoded as EBCDIC using code page CP500.
				return new String(namebytes, "CP500");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
