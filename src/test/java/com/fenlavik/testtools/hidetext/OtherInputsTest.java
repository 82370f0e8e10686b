/*
 * Covers inputs other than AFP: IPDS streams, both bare and wrapped in LTS records, and PDF files
 * built byte by byte, mostly through the command line. It also covers the standalone mains of
 * GOCAScrambler and PDFHandler. IPDS inputs are assembled with the Records helpers and read back
 * command by command. PDF output is checked through PDFBox, either as extracted text or as the
 * decoded content stream. GOCA results are checked against the extent of the input's coordinates,
 * padded by 2.
 */
package com.fenlavik.testtools.hidetext;

import static com.fenlavik.testtools.hidetext.Records.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IPDS and PDF input on the command line, and the two other programs.
 */
public class OtherInputsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ipdsWriteTextIsScrambled() throws IOException {
		String text = "Account 4711 of Jane Roe";
		// The command before WT carries its own data. The WT text after the four control sequence
		// bytes must keep its shape.
		File in = write(tmp.getRoot(), "in.ipds", cmd(0xD6AF, new byte[] { 0, 0, 1 }), cmd(WT, ptoca(text)), cmd(END, new byte[0]));
		File out = new File(tmp.getRoot(), "out.ipds");
		String summary = run(in.getPath(), out.getPath());
		byte[] wt = first(readIpds(out), WT);
		String result = Records.text(wt, 4, wt.length - 4);
		assertTrue(result, sameShape(text, result));
		assertNotEquals(text, result);
		assertTrue(summary, summary.contains("Number of PTOCA bytes processed"));
	}

	@Test
	public void ipdsNopTextIsScrambled() throws IOException {
		String text = "Customer John Doe 12345";
		File in = write(tmp.getRoot(), "in.ipds", cmd(NOPI, ebcdic(text)), cmd(END, new byte[0]));
		File out = new File(tmp.getRoot(), "out.ipds");
		run("-nop", in.getPath(), out.getPath());
		String result = Records.text(first(readIpds(out), NOPI), 0, text.length());
		assertTrue(result, sameShape(text, result));
		assertNotEquals(text, result);
	}

	@Test
	public void ipdsXiocaWritesTheGrayImageInAWriteImage2() throws IOException {
		// Forty zero bytes stand in the place of any old image; only WI2 and END come back.
		File in = write(tmp.getRoot(), "in.ipds", cmd(WI2, new byte[40]), cmd(END, new byte[0]));
		File out = new File(tmp.getRoot(), "out.ipds");
		run("-xioca", in.getPath(), out.getPath());
		List<Object[]> commands = readIpds(out);
		assertEquals(2, commands.size());
		byte[] image = Arrays.copyOfRange(AbstractHandler.GRAYIOCA, 8, 71);
		assertEquals(WI2, commands.get(0)[0]);
		assertArrayEquals(image, (byte[]) commands.get(0)[1]);
		assertEquals(END, commands.get(1)[0]);

		// LTS input: each command in a DATA record, and a bare 0xFFFF record that is copied
		byte[] ffff = { (byte) 0xFF, (byte) 0xFF };
		in = write(tmp.getRoot(), "in.lts", lts(cmd(WI2, new byte[40])), ffff, lts(cmd(END, new byte[0])));
		// The handler is built directly here and given no task. The expected bytes are the gray
		// WI2 and the END, each wrapped again in an LTS record, with the bare 0xFFFF record copied
		// between them unchanged.
		new IPDSHandler(in, out, true, 0, true, false, 0, false, 6, null, "CP500", 6, null, "CP500", 0, null, "CP500", 0,
				null, "CP500", false, null, 0).process(null);
		assertArrayEquals(cat(lts(cmd(WI2, image)), ffff, lts(cmd(END, new byte[0]))), Files.readAllBytes(out.toPath()));
	}

	/** An LTS DATA record around one IPDS command. */
	private static byte[] lts(byte[] command) {
		// The first two bytes give the command length plus two, so an END of 5 bytes gets 0x00
		// 0x07 0x00 0x01 in front.
		return cat(new byte[] { (byte) ((command.length + 2) >> 8), (byte) (command.length + 2), 0, 1 }, command);
	}

	@Test
	public void ipdsXimWritesTheNewImageControlAndDropsTheOldImage() throws IOException {
		byte[] wic = new byte[24];
		wic[1] = 8;
		wic[3] = 8;
		wic[19] = 100;
		wic[23] = 50;
		File in = write(tmp.getRoot(), "in.ipds", cmd(0xD63D, wic), cmd(0xD64D, new byte[8]), cmd(0xD64D, new byte[8]),
				cmd(END, new byte[0]));
		File out = new File(tmp.getRoot(), "out.ipds");
		String summary = run("-xim", in.getPath(), out.getPath());
		IMScrambler ims = new IMScrambler();
		ims.wic(wic);
		// The expected output is what IMScrambler writes for this control through getIPDS(false),
		// followed by END. So both 0xD64D commands of old image data are gone.
		assertArrayEquals(cat(ims.getIPDS(false), cmd(END, new byte[0])), Files.readAllBytes(out.toPath()));
		assertTrue(summary, summary.contains("Number of IM-images masked       :         1"));
	}

	private static String pdfText(File f) throws IOException {
		PDDocument doc = PDDocument.load(f);
		try {
			return new PDFTextStripper().getText(doc).trim();
		} finally {
			doc.close();
		}
	}

	/** The page's content stream, decoded. */
	private static String pdfContent(File f) throws IOException {
		PDDocument doc = PDDocument.load(f);
		try {
			// These are the content stream bytes as PDFBox decodes them, read as ASCII because the
			// test contents are ASCII.
			PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
			return new String(page.getContents().getByteArray(), StandardCharsets.US_ASCII);
		} finally {
			doc.close();
		}
	}

	/**
	 * A one-page PDF whose content stream is deflated under the given Filter, or plain with none,
	 * with a direct Length as most writers give it (PDFBox itself writes it as a reference, which
	 * the handler leaves alone).
	 */
	private static byte[] pdf(String content, String filter) throws IOException {
		byte[] stream = content.getBytes(StandardCharsets.US_ASCII);
		if (filter != null) {
			// The deflated stream must fit the 1000-byte buffer; copyOf trims it to the bytes that
			// deflate wrote.
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
			deflater.setInput(stream);
			deflater.finish();
			byte[] buf = new byte[1000];
			stream = Arrays.copyOf(buf, deflater.deflate(buf));
		}
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
						+ " /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length + (filter == null ? "" : " /Filter " + filter) + " >>\nstream\n",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
		// Entry 0 is the free head of the list. Each object's entry records its byte offset, taken
		// before the object is written, as ten digits.
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.write(((i + 1) + " 0 obj\n" + objects[i]).getBytes(StandardCharsets.US_ASCII));
			// Object 4 is the content stream: its dictionary, with the direct Length, is followed
			// by the raw bytes.
			if (i == 3) {
				out.write(stream);
				out.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
			}
			out.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
		}
		// startxref must point at the xref keyword, which sits at the offset reached after the
		// last object.
		int start = out.size();
		out.write((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
				.getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	@Test
	public void pdfContentStreamTextIsScrambled() throws Exception {
		String text = "Invoice 20091008 for John Philipp Doe, Boulder";
		File in = write(tmp.getRoot(), "in.pdf", pdf("BT /F1 12 Tf 72 700 Td (" + text + ") Tj ET", "/FlateDecode"));
		// The input is first read back as the text itself, so any later failure lies in the
		// scrambling and not in the hand-built PDF.
		assertEquals(text, pdfText(in));

		File out = new File(tmp.getRoot(), "out.pdf");
		String summary = run(in.getPath(), out.getPath());
		String result = pdfText(out);
		assertTrue(result, sameShape(text, result));
		assertNotEquals(text, result);
		assertTrue(summary, summary.contains("Number of bytes hidden"));
	}

	@Test
	public void pdfKeepsWhatNoRuleCoversAndStreamsNotDeflated() throws Exception {
		String content = "BT /F1 12 Tf 72 700 Td (Invoice 2009 John Doe) Tj [<0041>(Box)] TJ ET";
		File out = new File(tmp.getRoot(), "out.pdf");
		// A rule for lower case alone, and the filter given as an array of one
		run("-map", "lc", "random0-from", "lc", write(tmp.getRoot(), "in.pdf", pdf(content, "[/FlateDecode]")).getPath(),
				out.getPath());
		String result = pdfContent(out);
		// Turning every lower-case letter into x on both sides shows that upper case, digits, the
		// hex string and the operators are all unchanged.
		assertEquals(content.replaceAll("[a-z]", "x"), result.replaceAll("[a-z]", "x"));
		assertNotEquals(content, result);
		// A plain stream can't take the deflated rewrite: it stays as it was
		run(write(tmp.getRoot(), "plain.pdf", pdf(content, null)).getPath(), out.getPath());
		assertEquals(content, pdfContent(out));
	}

	@Test
	public void gocaScramblerMainKeepsOrdersInsideTheExtent() throws IOException {
		byte[] line = { (byte) 0xC1, 8, 0, 100, 0, (byte) 200, 3, 0x20, 3, (byte) 0x84 };
		File in = write(tmp.getRoot(), "in.goca", line);
		File out = new File(tmp.getRoot(), "out.goca");
		GOCAScrambler.main(new String[] { in.getPath(), out.getPath() });
		byte[] b = Files.readAllBytes(out.toPath());
		assertEquals(line.length, b.length);
		assertEquals(line[0], b[0]);
		assertEquals(line[1], b[1]);
		for (int i = 0; i < 4; i++) {
			int v = HtGOCAUtils.getSigned(b, 2 + 2 * i);
			// The Line order spans 100..800 and 200..900. Padded by 2, the window is 98..802 for
			// even-indexed values and 198..902 for odd ones.
			int low = i % 2 == 0 ? 98 : 198, high = i % 2 == 0 ? 802 : 902;
			assertTrue("coordinate " + v, v >= low && v <= high);
		}
	}

	/** A GOCA order: its code, its length, then each value as two bytes. */
	private static byte[] order(int code, int... values) {
		// The length byte counts only the values, so an order of four values gets 8, as the Line
		// order above has.
		byte[] b = new byte[2 + 2 * values.length];
		b[0] = (byte) code;
		b[1] = (byte) (2 * values.length);
		for (int i = 0; i < values.length; i++) {
			b[2 + 2 * i] = (byte) (values[i] >> 8);
			b[3 + 2 * i] = (byte) values[i];
		}
		return b;
	}

	private byte[] gocaScrambler(byte[]... orders) throws IOException {
		File in = write(tmp.getRoot(), "in.goca", orders);
		File out = new File(tmp.getRoot(), "out.goca");
		GOCAScrambler.main(new String[] { in.getPath(), out.getPath() });
		return Files.readAllBytes(out.toPath());
	}

	private static void assertValues(byte[] b, int offset, int... values) {
		for (int i = 0; i < values.length; i++) {
			assertEquals("value " + i, values[i], HtGOCAUtils.getSigned(b, offset + 2 * i));
		}
	}

	/**
	 * The window is the drawing's extent padded by 2; under 10 units wide, every coordinate goes to
	 * its middle, so the middle shows which points the extent took.
	 */
	@Test
	public void gocaScramblerMainExtentTakesEveryPointAndSkipsIgnoredSegments() throws IOException {
		// Marker points 100..105: window 98..107, middle 102
		assertValues(gocaScrambler(order(0xC2, 100, 100, 105, 105)), 2, 102, 102, 102, 102);
		// A segment whose flag has the high bit set is left out of the extent
		byte[] ignored = order(0x70, 0, 0, 0x80, 12, 0, 0);
		byte[] shown = order(0x70, 0, 0, 0, 12, 0, 0);
		// The ignored segment is also 14 bytes and carries 0x80 at byte 7. The last Line order's
		// values therefore start at 14 + 10 + 14 + 2 = 40, and they still go to 102 because the
		// 5000 points did not widen the extent.
		byte[] b = gocaScrambler(ignored, order(0xC1, 5000, 5000, 5000, 5000), shown, order(0xC1, 100, 100, 105, 105));
		assertValues(b, 40, 102, 102, 102, 102);
		// A quarter arc of radius 4 from (4,0) to (0,4): window -2..6 both ways, middle 2. The
		// second Set Arc Parameters keeps each value in its slot: (4,0,0,3) gives (4,1,2,3).
		b = gocaScrambler(order(0x22, 4, 4, 0, 0), order(0xE3, 4, 0, 0, 0, 256, 0, 0, 90, 0), order(0x22, 4, 0, 0, 3));
		// The first 0x22 order takes bytes 0..9 and the 0xE3 order's values start at 12. The
		// second 0x22 order's values start at 32.
		assertValues(b, 12, 2, 2, 2, 2);
		assertValues(b, 32, 4, 1, 2, 3);
	}

	@Test
	public void pdfHandlerMainPrintsTextInsideBtEt() {
		// main writes to System.out, so the stream is swapped for a buffer and restored in
		// finally, even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Only text inside BT ... ET counts, so Not and Out are left out. The number in the TJ
			// array is skipped, so Hel and lo join.
			PDFHandler.main(new String[] { "(Not) Tj BT /F1 12 Tf [(Hel)20(lo)] TJ ET (Out)" });
		} finally {
			System.setOut(old);
		}
		assertEquals("Hello", out.toString().trim());
	}
}
