/*
 * Starts HideText2 in a separate JVM that uses this JVM's java binary and class path, so each
 * System.exit ends only the child process. The tests check the exit code and the merged output of
 * each run.
 */
package com.fenlavik.testtools.hidetext;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line's ends that call System.exit, each in a child JVM.
 */
public class CommandLineExitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String output;

	/**
	 * Reads all output before waitFor, so a child that fills the pipe can't block. Standard error
	 * is merged in, so error messages also land in output.
	 */
	private int exit(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(HideText2.class.getName());
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		output = new String(out, StandardCharsets.UTF_8);
		return p.waitFor();
	}

	@Test
	public void errorsExitWithTheirCodes() throws Exception {
		File in = tmp.newFile("in.afp");
		// The codes in order are: 1 for an unknown option, 2 for an extra parameter, 3 for -cache
		// with no file names, 4 for an input without an output, and 5 for a missing input file.
		assertEquals(1, exit("-bogus", in.getPath(), "out.afp"));
		assertTrue(output, output.contains("Unknown option: -bogus"));
		assertEquals(2, exit("a.afp", "b.afp", "afp", "extra"));
		assertTrue(output, output.contains("Too many parameters: extra"));
		assertEquals(3, exit("-cache"));
		assertEquals(4, exit(in.getPath()));
		assertEquals(5, exit(new File(tmp.getRoot(), "missing.afp").getPath(), "out.afp"));
		assertTrue(output, output.contains("Unable to find"));
		assertNotEquals(0, exit("-encoding", "CP999", in.getPath(), "out.afp"));
		assertTrue(output, output.contains("Encoding must be CP037, CP500, US-ASCII, UTF-8 or UTF-16BE"));
	}

	@Test
	public void helpAndVersion() throws Exception {
		assertEquals(0, exit("-help"));
		assertTrue(output, output.startsWith("Usage: HideText"));
		assertTrue(output, output.contains("random1-from"));
		assertEquals(0, exit("-version"));
		assertEquals("Customer Data Scrambler version 1", output.trim());
	}
}
