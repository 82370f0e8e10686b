/*
 * Runs the command line in this JVM through Records.run on small AFP files built in a temporary
 * folder, then reads the output back field by field and checks what changed. Each input starts
 * with a BDT and a BPG field before the fields under test, so a one-field test gets three records
 * back. Most checks go by shape rather than by value: sameShape for text, and ranges for GOCA
 * coordinates. Exact bytes are checked only where an option writes a fixed replacement, such as
 * the gray IOCA image or the gray IM image. The printed summary is matched against its padded
 * count lines.
 */
package com.fenlavik.testtools.hidetext;

import static com.fenlavik.testtools.hidetext.Records.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line on AFP files, as a user runs it.
 */
public class AfpCommandLineTest {
	/**
	 * A fresh folder for each test, so every test may reuse the names in.afp and out.afp.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Empty data for the fields that only mark structure, such as BDT and BPG.
	 */
	private static final byte[] NONE = {};

	/**
	 * Writes in.afp with BDT and BPG first and then the given fields in order; each call
	 * overwrites the last in.afp.
	 */
	private File afp(byte[]... fields) throws IOException {
		return write(tmp.getRoot(), "in.afp", cat(sf(BDT, NONE), sf(BPG, NONE)), cat(fields));
	}

	/** Scrambles the PTX text of a one-page file and gives it back. */
	private String ptx(String text, String... options) throws IOException {
		File in = afp(sf(PTX, ptoca(text)));
		File out = new File(tmp.getRoot(), "out.afp");
		// The options go before the two file names, as on a typed command line.
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = in.getPath();
		args[options.length + 1] = out.getPath();
		run(args);
		byte[] data = first(readAfp(out), PTX);
		// Skips the four control sequence bytes that ptoca puts before the text.
		return Records.text(data, 4, data.length - 4);
	}

	@Test
	public void defaultRulesScramblePtocaText() throws IOException {
		String text = "John Doe, 12 Main St. 0042";
		File in = afp(sf(PTX, ptoca(text)));
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run(in.getPath(), out.getPath());
		List<Object[]> records = readAfp(out);
		// The three records are BDT, BPG and the PTX field, so scrambling neither adds nor drops a
		// field.
		assertEquals(3, records.size());
		byte[] data = first(records, PTX);
		String result = Records.text(data, 4, data.length - 4);
		assertTrue(result, sameShape(text, result));
		assertNotEquals(text, result);
		// The count is right-aligned after the colon and covers only the 26 text characters, not
		// the four control sequence bytes.
		assertTrue(summary, summary.contains("Number of PTOCA bytes processed  :        " + text.length()));
	}

	@Test
	public void extensionAndPaddingStayInPlace() throws IOException {
		String text = "John Doe 4711";
		byte[] ext = { 3, (byte) 0xAA, (byte) 0xBB }, pad = { 0x40, 0x02 };
		byte[] ptx = sf(PTX, cat(ext, ptoca(text), pad));
		// Byte 6 sits in the header right after the three-byte id. With it set, the test expects
		// the first three data bytes, which begin with their own length 3, to come back unchanged.
		ptx[6] = (byte) 0x88;
		File out = new File(tmp.getRoot(), "out.afp");
		run(afp(ptx).getPath(), out.getPath());
		byte[] data = first(readAfp(out), PTX);
		// The expected layout of the PTX data is the extension in bytes 0..2, the ptoca header in
		// 3..6, the text from 7, and the two padding bytes last.
		assertArrayEquals(ext, Arrays.copyOfRange(data, 0, 3));
		assertArrayEquals(Arrays.copyOfRange(ptoca(text), 0, 4), Arrays.copyOfRange(data, 3, 7));
		String result = Records.text(data, 7, text.length());
		assertTrue(result, sameShape(text, result));
		assertNotEquals(text, result);
		assertArrayEquals(pad, Arrays.copyOfRange(data, data.length - 2, data.length));
	}

	@Test
	public void eachMapRelation() throws IOException {
		// fixed-from takes the source characters in turn and carries on across words: a, b, c, d,
		// e give X, Y, Z, X, Y, and the space, not a letter, stays. The other relations are
		// checked only by the characters they may give.
		assertEquals("Jo 12", ptx("Jo 12", "-map", "letters", "no-change"));
		assertEquals("XY ZXY", ptx("ab cde", "-map", "letters", "fixed-from", "XYZ"));
		assertTrue(ptx("abcdefgh", "-map", "lc", "sampled-from", "QR").matches("[QR]{8}"));
		assertTrue(ptx("Abc Def", "-map", "letters", "random0-from", "digits").matches("\\d{3} \\d{3}"));
		assertTrue(ptx("ABCDEFGH", "-map", "uc", "random1-from", "lc").matches("[a-z]{8}"));
	}

	@Test
	public void tleAttributeValueIsScrambled() throws IOException {
		// Each part starts with its own length byte: 4 + 7 = 11 for the name and 4 + 14 = 18 for
		// the value, so the value text starts at 11 + 4 = 15.
		byte[] name = cat(new byte[] { 11, 0x02, 0x0B, 0x00 }, ebcdic("ACCOUNT"));
		byte[] value = cat(new byte[] { 18, 0x36, 0x00, 0x00 }, ebcdic("Jane Roe 98765"));
		File in = afp(sf(TLE, cat(name, value)));
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run("-tle", in.getPath(), out.getPath());
		byte[] data = first(readAfp(out), TLE);
		assertEquals("ACCOUNT", Records.text(data, 4, 7));
		String result = Records.text(data, 15, 14);
		assertTrue(result, sameShape("Jane Roe 98765", result));
		assertNotEquals("Jane Roe 98765", result);
		assertTrue(summary, summary.contains("Number of TLE bytes processed"));
	}

	@Test
	public void cacheGivesRepeatedWordTheSameReplacement() throws IOException {
		// With -cache the first and third words must get the same replacement, and that
		// replacement must differ from Smith.
		String[] words = ptx("Smith Jones Smith", "-cache").split(" ");
		assertEquals(words[0], words[2]);
		assertNotEquals("Smith", words[0]);
	}

	/** GDD with a Set Window order (window low..1000 both ways), and GAD with one Line order. */
	private File goca(int low) throws IOException {
		byte[] window = new byte[20];
		window[0] = (byte) 0xF6;
		window[1] = 18;
		// Bytes 12..19 hold low, 1000, low, 1000 as big-endian pairs; the shift and the cast split
		// low, so -1000 gives 0xFC 0x18.
		window[12] = window[16] = (byte) (low >> 8);
		window[13] = window[17] = (byte) low;
		window[14] = 0x03;
		window[15] = (byte) 0xE8;
		window[18] = 0x03;
		window[19] = (byte) 0xE8;
		byte[] segment = { 0x70, 0x0C, 0, 0, 0, 0, 0, 0x10, 0, 12, 0, 0, 0, 0 };
		// The Line order's values are 100, 200, 0x0320 = 800 and 0x0384 = 900. After the 14-byte
		// segment the order sits at offset 14, its values at 16..23, and the closing two bytes
		// make 14 + 10 + 2 = 26.
		byte[] line = { (byte) 0xC1, 8, 0, 100, 0, (byte) 200, 3, 0x20, 3, (byte) 0x84 };
		return afp(sf(GDD, window), sf(GAD, cat(segment, line, new byte[] { 0x71, 0 })));
	}

	@Test
	public void sgocaMovesCoordinatesInsideTheWindow() throws IOException {
		File out = new File(tmp.getRoot(), "out.afp");
		run("-sgoca", goca(0).getPath(), out.getPath());
		byte[] gad = first(readAfp(out), GAD);
		assertEquals(26, gad.length);
		assertEquals((byte) 0xC1, gad[14]);
		// These are the Line order's values before scrambling. Each must stay within 0..1000, the
		// window that goca(0) sets, and at least one must move.
		int[] before = { 100, 200, 800, 900 };
		boolean moved = false;
		for (int i = 0; i < 4; i++) {
			int v = HtGOCAUtils.getSigned(gad, 16 + 2 * i);
			assertTrue("coordinate " + v, v >= 0 && v <= 1000);
			moved |= v != before[i];
		}
		assertTrue(moved);
	}

	@Test
	public void xgocaPutsTheEmptyDrawingInPlace() throws IOException {
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run("-xgoca", goca(-1000).getPath(), out.getPath());
		byte[] gad = first(readAfp(out), GAD);
		// With goca(-1000) the window is -1000..1000, and the order written in place carries
		// 0xFC18 = -1000 twice and 0x03E8 = 1000 twice.
		byte[] box = { (byte) 0xC0, 10, 32, 0, (byte) 0xFC, 0x18, (byte) 0xFC, 0x18, 3, (byte) 0xE8, 3, (byte) 0xE8 };
		for (int i = 0; i < box.length; i++) {
			assertEquals(box[i], gad[14 + i]);
		}
		// The segment's closing 0x71 still sits second to last.
		assertEquals(0x71, gad[gad.length - 2]);
		assertTrue(summary, summary.contains("Number of GOCA graphics removed  :         1"));
	}

	@Test
	public void sbcocaScramblesBarCodeData() throws IOException {
		byte[] descriptor = new byte[14];
		descriptor[12] = 0x11;
		// Five zero bytes come before the bar code text, so the nine scrambled characters are read
		// back from offset 5 as ASCII, not EBCDIC.
		byte[] data = cat(new byte[5], "ACCT12345".getBytes(StandardCharsets.US_ASCII));
		File in = afp(sf(BDD, descriptor), sf(BDA, data));
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run("-sbcoca", in.getPath(), out.getPath());
		byte[] bda = first(readAfp(out), BDA);
		String result = new String(bda, 5, 9, StandardCharsets.US_ASCII);
		assertTrue(result, sameShape("ACCT12345", result));
		assertNotEquals("ACCT12345", result);
		assertTrue(summary, summary.contains("Number of BCOCA bytes processed  :         9"));
	}

	@Test
	public void optionFileTakesThePlaceOfItsName() throws IOException {
		File options = write(tmp.getRoot(), "opts.txt",
				"-map lc fixed-from \"ab cd\"\n  -map\tuc no-change\n".getBytes(StandardCharsets.US_ASCII));
		// CLParser splits the file on spaces, tabs and newlines but keeps the quoted ab cd as one
		// word, so lc takes a, b, space, c, d in turn. Jxxxxx becomes Jab cd, the space stays, and
		// Dxx becomes Dab as the source starts over.
		assertEquals("Jab cd Dab", ptx("Jxxxxx Dxx", "@" + options.getPath()));
	}

	@Test
	public void nopTextIsScrambled() throws IOException {
		String text = "Customer John Doe 12345";
		File in = afp(sf(NOP, ebcdic(text)));
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run("-nop", in.getPath(), out.getPath());
		String result = Records.text(first(readAfp(out), NOP), 0, text.length());
		assertTrue(result, sameShape(text, result));
		assertNotEquals(text, result);
		assertTrue(summary, summary.contains("Number of NOP bytes processed    :        23"));
	}

	@Test
	public void xiocaOutputReadsBack() throws IOException {
		// Two IPD fields sit between the begin and end fields. The output has one record fewer,
		// and its single IPD carries bytes 8..70 of GRAYIOCA.
		File in = afp(sf(0xD3A8FB, NONE), sf(IPD, new byte[] { 0x70, 0 }), sf(IPD, new byte[40]), sf(0xD3A9FB, NONE));
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run("-xioca", in.getPath(), out.getPath());
		List<Object[]> records = readAfp(out);
		assertEquals(5, records.size());
		assertArrayEquals(Arrays.copyOfRange(AbstractHandler.GRAYIOCA, 8, 71), first(records, IPD));
		assertTrue(summary, summary.contains("Number of IOCA images removed    :         1"));
	}

	@Test
	public void gocaAloneScramblesGocaText() throws IOException {
		byte[] segment = { 0x70, 0x0C, 0, 0, 0, 0, 0, 0x10, 0, 12, 0, 0, 0, 0 };
		// The length 17 is 4 plus the 13 text bytes; the text starts at offset 14 + 6 = 20 of the
		// GAD data.
		byte[] chars = cat(new byte[] { (byte) 0xC3, 17, 0, 100, 0, 100 }, ebcdic("Jane Roe 4711"), new byte[] { 0x71, 0 });
		File in = afp(sf(GAD, cat(segment, chars)));
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run("-goca", in.getPath(), out.getPath());
		String result = Records.text(first(readAfp(out), GAD), 20, 13);
		assertTrue(result, sameShape("Jane Roe 4711", result));
		assertNotEquals("Jane Roe 4711", result);
		assertTrue(summary, summary.contains("Number of GOCA bytes processed   :        13"));
	}

	@Test
	public void consonantClassIsConsonantsOfBothCases() throws IOException {
		String result = ptx("John SMITH ALICE", "-map", "cons", "random0-from", "digits");
		assertTrue(result, result.matches("\\do\\d\\d \\d\\dI\\d\\d A\\dI\\dE"));
		// Consonants drawn by frequency: both cases, and never a vowel
		result = ptx("aeiouAEIOUaeiouAEIOUaeiouAEIOUaeiouAEIOU", "-map", "vowel", "random1-from", "cons");
		assertTrue(result, result.matches("[^aeiouAEIOU]+") && !result.equals(result.toLowerCase())
				&& !result.equals(result.toUpperCase()));
	}

	@Test
	public void firstOrderSamplingFromBothCasesFollowsTheFrequencies() throws IOException {
		StringBuilder text = new StringBuilder();
		// Twenty copies give 280 letters, enough for the checks that follow. The letter a must
		// stay under a fifth of them, more than 20 distinct letters must appear, and both cases
		// must occur.
		for (int i = 0; i < 20; i++) {
			text.append("John SMITH ALICE ");
		}
		String result = ptx(text.toString().trim(), "-map", "letters", "random1-from", "letters");
		String letters = result.replace(" ", "");
		assertTrue(result, letters.matches("[a-zA-Z]+"));
		int a = letters.length() - letters.replaceAll("[aA]", "").length();
		assertTrue(result, a < letters.length() / 5);
		assertTrue(result, letters.chars().distinct().count() > 20);
		assertNotEquals(letters, letters.toLowerCase());
		assertNotEquals(letters, letters.toUpperCase());
	}

	@Test
	public void ximPutsAGrayImImageInPlace() throws IOException {
		// The old image is 8 bytes of 0xFF. The test expects all eight fields kept in order, with
		// only the image data changed to alternating 0x55 and 0xAA.
		byte[] iid = new byte[32];
		iid[14] = 0x09;
		iid[15] = 0x60;
		iid[29] = 8;
		iid[31] = 8;
		byte[] icp = { 0, 0, 0, 0, 0, 8, 0, 8, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		byte[] old = new byte[8];
		Arrays.fill(old, (byte) 0xFF);
		File in = afp(sf(0xD3A87B, NONE), sf(0xD3A77B, new byte[24]), sf(0xD3A67B, iid), sf(0xD3AC7B, icp),
				sf(0xD3EE7B, old), sf(0xD3A97B, NONE));
		File out = new File(tmp.getRoot(), "out.afp");
		String summary = run("-xim", in.getPath(), out.getPath());
		List<Object[]> records = readAfp(out);
		int[] ids = { BDT, BPG, 0xD3A87B, 0xD3A77B, 0xD3A67B, 0xD3AC7B, 0xD3EE7B, 0xD3A97B };
		assertEquals(ids.length, records.size());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], records.get(i)[0]);
		}
		byte[] gray = { 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA };
		assertArrayEquals(gray, first(records, 0xD3EE7B));
		assertTrue(summary, summary.contains("Number of IM-images masked       :         1"));
	}
}
