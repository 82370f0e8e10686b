package com.fenlavik.testtools.hidetext;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Shared substitution logic for PTOCA, GOCA and BCOCA text. Replacements are written in place at
 * the same byte length, and the counters feed summarize.
 */
@SuppressWarnings("all")
abstract class AbstractHandler implements IHandler {

	private static final int		DEBUG	= 0;

	/**
	 * Function type codes with the chain bit cleared. scanPTOCA masks with 0xFE before comparing.
	 */
	private static final int		TRN		= 0xDA;			// Transparent Data
	private static final int		RPS		= 0xEE;			// Repeating String

	/** GOCA order: Character String at Current Position */
	private static final int		GCCHST	= 0x83;

	/** GOCA order: Character String at Given Position */
	private static final int		GCHST	= 0xC3;

	private static final int		CODE128		= 0x11;
	private static final int		DATAMATRIX	= 0x1C;
	private static final int		MAXICODE	= 0x1D;
	private static final int		PDF417		= 0x1E;
	private static final int		QRCODE		= 0x20;

	/** Image Picture Data field holding a small gray checkerboard image, written in place of removed IOCA data */
	protected final static byte[]	GRAYIOCA	= { 0x00, 0x47, (byte) 0xD3, (byte) 0xEE, (byte) 0xFB, 0x00, 0x00, 0x00, //
			0x70, 0x00, (byte) 0x91, 0x01, (byte) 0xFF, (byte) 0x94, 0x09, 0x00, 0x02, (byte) 0xBC, 0x02, (byte) 0xBC, //
			0x00, 0x10, 0x00, 0x10, (byte) 0x95, 0x02, 0x03, 0x01, (byte) 0x96, 0x01, 0x01, (byte) 0xFE, (byte) 0x92, 0x00, 0x20, //
			0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, //
			0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, //
			0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, //
			0x55, (byte) 0xAA, (byte) 0x93, 0x00, 0x71, 0x00 };

	// These are maps of strings that are required
	protected final ArrayList<Rule>	ptocamap;
	protected final String				ptocaenc;
	protected final TextScrambler		textscrambler;

	protected final ArrayList<Rule>	gocamap;
	protected final String				gocaenc;
	protected final String[]			exclude;

	/**
	 * nread and nwrite include 0x5A carriage control bytes.
	 */
	protected int						nread		= 0;
	protected int						nwrite		= 0;
	protected int						nsf			= 0;
	protected int						npages		= 0;
	protected int						nptoca		= 0;
	protected int						ngoca		= 0;
	protected int						nbcoca		= 0;
	protected int						nnop		= 0;
	protected int						ntle		= 0;
	protected int						nim			= 0;
	protected int						nxioca		= 0;
	protected int						nxgoca		= 0;

	
	/**
	 * Create a handler with the given scrambling settings.
	 * 
	 * @param ptocaMap
	 *            a list of text substitutions required for PTOCA
	 * @param ptocaEnc
	 *            the character encoding of the PTOCA text
	 * @param gocaMap
	 *            a list of text substitutions required for GOCA
	 * @param gocaEnc
	 *            the character encoding of the GOCA text
	 * @param cache
	 *            a flag indicating that the text randomizer should be consistent
	 * @param excludeList
	 *            a list of strings to exclude from scrambling
	 * @param seed
	 *            seed given for the randomizer; 0 or less leaves it unseeded
	 */
	protected AbstractHandler(ArrayList<Rule> ptocaMap, String ptocaEnc, ArrayList<Rule> gocaMap, String gocaEnc, boolean cache, String[] excludeList, long seed) {

		this.ptocamap = ptocaMap;
		this.ptocaenc = ptocaEnc;
		this.textscrambler = new TextScrambler(cache);
		if (seed > 0) textscrambler.setSeed(seed);

		this.gocamap = gocaMap;
		this.gocaenc = gocaEnc;
		this.exclude = excludeList;
	}

	/** Scan a PTOCA block and substitute strings */
	protected void scanPTOCA(byte[] b) {
		int	index, len, code;
		boolean chained = false;
		for (index = 0; index < b.length;) {
			if (chained || b[index] == 0x2B) {
				if (!chained) index += 2;
				len = b[index] & 255;
				code = b[index + 1] & 0xFE;
				if (code == TRN && len > 2) {
					hidePTOCAText(b, index + 2, len - 2);
				} else if (code == RPS && len > 4) {
					// Repeating String text starts after a 2-byte repeat length.
					hidePTOCAText(b, index + 4, len - 4);
				}
				chained = (b[index + 1] & 1) != 0;
			} else {
				len = b.length - index;
				for (int i = 1; i < len; i++) {
					if (b[index + i] == 0x2B) {
						len = i;
						break;
					}
				}
				hidePTOCAText(b, index, len);
			}
			index += len;
		}
	}

	/** Hide some text inside a PTOCA block */
	protected void hidePTOCAText(byte[] b, int start, int len) {
		byte[] b2 = new byte[len];
		System.arraycopy(b, start, b2, 0, len);
		String text = convert(b2, ptocaenc);
		boolean doscramble = true;
		if (exclude != null) {
			doscramble = !HideTextUtils.matches(text, exclude);
		}
		if (doscramble) {
			String hidden = textscrambler.scramble(text, ptocamap);
			byte[] b3 = convert(hidden, ptocaenc);
			System.arraycopy(b3, 0, b, start, len);
			nptoca += len;
		}
	}

	/** Scan a GOCA block and substitute strings */
	protected void scanGOCA(byte[] b) {
		int index = 0;
		while (index < b.length) {
			int code = b[index] & 0xFF;
			if (code == 0) {
				index++;
				continue;
			}
			boolean istwobyte = false;
			for (int i = 0; i < GOCAScrambler.BYTE2.length; i++) {
				if (code == GOCAScrambler.BYTE2[i]) {
					istwobyte = true;
					break;
				}
			}
			if (istwobyte) {
				index += 2;
				continue;
			}
			int len = b[index + 1] & 0xFF;
			if (code == GCHST) {
				// The text follows the 2-byte header and a 4-byte position, so 4 is removed from
				// its length.
				hideGOCAText(b, index + 6, len - 4);
			} else if (code == GCCHST) {
				hideGOCAText(b, index + 2, len);
			}
			index += 2 + len;
		}
	}

	/** Hide some text inside a GOCA block */
	protected void hideGOCAText(byte[] b, int start, int len) {
		byte[] b2 = new byte[len];
		System.arraycopy(b, start, b2, 0, len);
		String text = convert(b2, gocaenc);
		if (exclude != null && HideTextUtils.matches(text, exclude)) return;
		String hidden = textscrambler.scramble(text, gocamap);
		byte[] b3 = convert(hidden, gocaenc);
		System.arraycopy(b3, 0, b, start, len);
		ngoca += len;
	}

	/** Replace every character in a BCOCA block with a similar character */
	protected void hideBCOCAText(byte[] bsa, int bctype, int bcmod) {

		int headlen;
		if (bctype == DATAMATRIX) {
			headlen = 5 + 10;
		} else if (bctype == MAXICODE) {
			headlen = 5 + 5;
		} else if (bctype == PDF417) {
			int macrolen = 256 * (bsa[9] & 255) + (bsa[10] & 255);
			headlen = 5 + 6 + macrolen;
		} else if (bctype == QRCODE) {
			headlen = 5 + 9;
		} else {
			headlen = 5;
		}
		int flags = bsa[0] & 255;
		boolean ascii;
		if (bctype == CODE128) {
			ascii = true;
		} else if (bctype == DATAMATRIX || bctype == MAXICODE || bctype == PDF417 || bctype == QRCODE) {
			ascii = (bsa[5] & 128) == 0;
		} else {
			ascii = (flags & 8) != 0;
		}
		int n = bsa.length - headlen;
		byte[] b = new byte[n];
		System.arraycopy(bsa, headlen, b, 0, n);
		String encoding = ascii ? "US-ASCII" : "CP500";
		String text = convert(b, encoding);

		// bar code text uses the PTOCA substitution rules
		String text2 = textscrambler.scramble(text, ptocamap);
		byte[] b2 = convert(text2, encoding);

		System.arraycopy(b2, 0, bsa, headlen, n);
		nbcoca += n;
	}

	/** Convert bytes to a text string using the given encoding */
	protected String convert(byte[] b, String encoding) {
		try {
			return new String(b, encoding);
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/** Convert translated text string to bytes using the given encoding */
	protected byte[] convert(String text, String encoding) {
		try {
			return text.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	/** Right justify the number in the given width */
	protected String format(int value, int len) {
		String s = "          " + Integer.toString(value);
		return s.substring(s.length() - len);
	}

	/** Print a summarizing report about the actions performed */
	public void summarize(PrintWriter pw) {
		if (nread > 0) pw.println("Number of bytes read             : " + format(nread, 9));
		if (nsf > 0) pw.println("Number of structured fields read : " + format(nsf, 9));
		if (nwrite > 0) pw.println("Number of bytes written          : " + format(nwrite, 9));
		if (npages > 0) pw.println("Number of pages processed        : " + format(npages, 9));
		if (nptoca > 0) pw.println("Number of PTOCA bytes processed  : " + format(nptoca, 9));
		if (ngoca > 0) pw.println("Number of GOCA bytes processed   : " + format(ngoca, 9));
		if (nbcoca > 0) pw.println("Number of BCOCA bytes processed  : " + format(nbcoca, 9));
		if (nnop > 0) pw.println("Number of NOP bytes processed    : " + format(nnop, 9));
		if (ntle > 0) pw.println("Number of TLE bytes processed    : " + format(ntle, 9));
		if (nxgoca > 0) pw.println("Number of GOCA graphics removed  : " + format(nxgoca, 9));
		if (nxioca > 0) pw.println("Number of IOCA images removed    : " + format(nxioca, 9));
		if (nim > 0) pw.println("Number of IM-images masked       : " + format(nim, 9));
	}

	/** Return the array of strings that were replaced. */
	public String[] getKeys() {
		return textscrambler.getKeys();
	}

	/** Return the array of replacement strings. */
	public String[] getValues() {
		return textscrambler.getValues();
	}

}
