/*
 * Builds AFPHandler directly with the window's default rules and checks two of its inputs: the
 * seed and the exclude list. A seed of 0 gives different output on two runs, while a seed of 42
 * gives the same bytes each time. An exclude word leaves the PTOCA and GOCA text that holds it
 * exactly as it was.
 */
package com.fenlavik.testtools.hidetext;

import static com.fenlavik.testtools.hidetext.Records.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The handler as the window builds it. Its seed: blank (0) scrambles differently each time, a given
 * seed the same way. Its exclude list keeps matching text.
 */
public class SeedTest {
	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Scrambles the input with the window's default rules, as MainDialog builds the handler. */
	private byte[] scramble(File in, long seed) throws IOException {
		return scramble(in, 0, null, seed);
	}

	private byte[] scramble(File in, int gocamode, String[] exclude, long seed) throws IOException {
		// Digits, upper case and lower case each draw at random from their own class, and
		// punctuation stays. The same list is passed twice to the constructor.
		ArrayList<Rule> rules = new ArrayList<>();
		rules.add(new Rule(IHideText.DIGIT, Rule.RANDOM0, null, IHideText.DIGIT));
		rules.add(new Rule(IHideText.UC, Rule.RANDOM0, null, IHideText.UC));
		rules.add(new Rule(IHideText.LC, Rule.RANDOM0, null, IHideText.LC));
		rules.add(new Rule(IHideText.PUNC, Rule.NOCHANGE, null, 0));
		File out = tmp.newFile();
		new AFPHandler(in, out, true, 0, false, false, gocamode, false, 6, rules, "CP500", 6, rules, "CP500", 0, null, "CP500", 0,
				null, "CP500", false, exclude, seed).process(new HtTask(in.getName(), true));
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void onlyAGivenSeedRepeatsTheOutput() throws IOException {
		File in = write(tmp.getRoot(), "in.afp", sf(BDT, new byte[0]), sf(PTX, ptoca("Account 12345678 of John Philipp Doe")));
		assertFalse(Arrays.equals(scramble(in, 0), scramble(in, 0)));
		assertArrayEquals(scramble(in, 42), scramble(in, 42));
	}

	@Test
	public void excludedTextIsKeptInPtocaAndGoca() throws IOException {
		byte[] segment = { 0x70, 0x0C, 0, 0, 0, 0, 0, 0x10, 0, 12, 0, 0, 0, 0 };
		byte[] chars = cat(new byte[] { (byte) 0xC3, 17, 0, 100, 0, 100 }, ebcdic("Jane Roe 4711"), new byte[] { 0x71, 0 });
		byte[] ptx = sf(PTX, ptoca("Page 1 of Jane Roe"));
		File in = write(tmp.getRoot(), "in.afp", sf(BDT, new byte[0]), ptx, sf(GAD, cat(segment, chars)));
		// Both texts hold Roe, and the whole output must equal the input byte for byte. So each
		// text run that holds the word is kept whole, not just the word itself.
		byte[] out = scramble(in, 1, new String[] { "Roe" }, 0);
		assertArrayEquals(Files.readAllBytes(in.toPath()), out);
	}
}
