/*
 * Runs the scrambler: with no arguments it shows a splash window and opens the settings dialog,
 * otherwise it turns the command-line arguments into per-type rule lists, encodings and location
 * masks and hands them to a handler. The command-line path makes two passes. The first expands
 * @option files while keeping the values of -map and -enc with their option. The second sets
 * state, with a current-map pointer deciding which text type later options apply to. It then
 * checks the file arguments, fills in defaults, chooses a handler by the input file's extension,
 * processes the file and prints a summary.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

/**
 *  Entrance into HideText from the command line. One may reasonably continue
 *  with the "doCommandLine" function to understand the program structure.
 */

public class HideText2 extends AbstractHideText {
	/**
	 * VERSION is printed only by -fullv; HVERSION is printed by both -vers and -fullv.
	 */
	private static final String VERSION = "0.0.14b";
	private static final String HVERSION = "1";
	private static final String DATE = "2009-10-08";

	public static String getVersion() {
		return VERSION;
	}

	public static String getHVersion() {
		return HVERSION;
	}

	/**
	 * Reads major and minor from the java.version property. For example "1.4.2" gives p1=1, p2=3,
	 * major 1, minor 4, so the program stops, while "1.8.0_292" gives minor 8 and passes.
	 */
	private static void checkJRE() {
		String s = System.getProperty("java.version");
		int p1 = s.indexOf(".");
		// Versions without a dot (e.g. "17") are newer than 1.5
		if (p1 < 0) {
			return;
		}
		// A version with a single dot, such as "1.5", has no second dot, so minor runs to the end
		// of the string.
		int p2 = s.indexOf(".", p1 + 1);
		if (p2 < 0) {
			p2 = s.length();
		}
		int major = Integer.parseInt(s.substring(0, p1));
		int minor = Integer.parseInt(s.substring(p1 + 1, p2));
		if (major == 1 && minor < 5) {
			System.err.println("Customer Data Scrambler requires Java 1.5 or later");
			System.exit(0);
		}
	}

	/**
	 * Help goes to standard output for code 0 and to standard error otherwise. The JVM then exits
	 * with code as its status, so a call to usage never returns.
	 */
	private static void usage(int code) {
		PrintStream out;
		if (code != 0) {
			out = System.err;
		} else {
			out = System.out;
		}
		String usageline = "Usage: HideText";
		usageline += " [options]";
		usageline += " [hide-options]";
		usageline += " [[text-type] [encoding-options] [hide-options]*]*";
		usageline += " infile";
		usageline += " outfile";
		out.println(usageline);
		usageline = "       HideText @option-file infile outfile";
		out.println(usageline);
		out.println("Options: -help" + "       This help text");
		out.println("         -xioca" + "      Delete all IOCA images");
		out.println("         -xgoca" + "      Replace GOCA graphics with empty drawing");
		out.println("         -sgoca" + "      Scramble all GOCA commands");
		out.println("         -sbcoca" + "     Scramble all BCOCA objects");
		out.println("         -xim" + "        Replace IM-images with empty drawing");
		out.println("         -cache" + "      Remember how snippets are scrambled");
		out.println("Text types: -ptoca    " + " Specify options for PTOCA");
		out.println("            -goca     " + " Specify options for GOCA");
		out.println("            -nop      " + " Specify options for NOP");
		out.println("            -tle      " + " Specify options for text inside TLE");
		out.println("Hide options: -map <rule>  " + " Specify how input characters are hidden");
		out.println("Rule: <class> no-change            " + " Don't change the character");
		out.println("      <class> fixed-from <text>    " + " Substitute sequential characters");
		out.println("      <class> sampled-from         " + " Randomly sample characters from string");
		out.println("      <class> random0-from <class> " + " Randomly sample characters from class");
		out.println("      <class> random1-from <class> " + " Randomly sample characters from class with weights");
		System.exit(code);
	}

	/**
	 * Like usage, this never returns, so the code after a report call only runs when the reported
	 * condition is false.
	 */
	protected static void report(String message, int code) {
		System.err.println(message);
		usage(code);
	}

	/** Program entrance.
	 *  @param args The command line arguments.
	 *  @throws IOException if files can't be read or written
	 */
	public static void main(String[] args) throws IOException {
		// The runtime check comes first, so both the window and the command line stop early on a
		// runtime that is too old.
		checkJRE();
		if (args.length == 0) {
			doGUI();
		} else {
			doCommandLine(args);
		}
	}

	private static void doGUI() {
		// Mac-specific look and feel settings
		if (System.getProperty("os.name")
				.startsWith("Mac OS")) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			System.setProperty("apple.awt.showGrowBox", "true");
			System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");
			System.setProperty("com.apple.mrj.application.live-resize", "true");
		}
		// Provide splash screen
		JWindow splash = new JWindow();
		ImageIcon icon = new ImageIcon(HideText2.class.getResource("/com/fenlavik/testtools/InfoPrint.jpg"));
		JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEtchedBorder());
		splash.setContentPane(label);
		splash.pack();
		Dimension scrnsize = Toolkit.getDefaultToolkit()
				.getScreenSize();
		Dimension splshsize = splash.getSize();
		// Centres the splash: a 1920-wide screen and a 400-wide image give x = 760.
		splash.setLocation((scrnsize.width - splshsize.width) / 2, (scrnsize.height - splshsize.height) / 2);
		splash.setVisible(true);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Encodes a probe string as CP500 only to find out whether the runtime knows that charset.
		// A failure only warns, and the dialog still opens.
		try {
			"Customer Data Scrambler".getBytes("CP500");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Your Java virtual machine doesn't support EBCDIC encodings; " + "AFP scrambling might not work.", "Unsupported Encoding", JOptionPane.ERROR_MESSAGE);
		}
		// Just a sensible starting place
		Rule capitalrule = new Rule(UC, Rule.RANDOM0, null, UC);
		Rule lowercaserule = new Rule(LC, Rule.RANDOM0, null, LC);
		Rule digitsrule = new Rule(DIGIT, Rule.RANDOM0, null, DIGIT);
		MainDialog dlog = new MainDialog(capitalrule, lowercaserule, digitsrule);
		// The splash stays up while the dialog is being built and is removed just before the
		// dialog is shown.
		splash.dispose();
		dlog.setVisible(true);
	}

	private static void doCommandLine(String[] cmdArgs) throws IOException {
		// Do parsing of option file and put args together into an array
		ArrayList<String> argsarray = new ArrayList<String>();
		for (int i = 0; i < cmdArgs.length; i++) {
			// -map takes a class and a relation, plus a fourth value unless the relation starts
			// with "no". So "-map UC no-change" copies 3 tokens and "-map UC fixed-from XYZ"
			// copies 4. These values are copied untouched, so one that begins with "@" is not read
			// as an option file.
			if (cmdArgs[i].equals("-map")) {
				argsarray.add(cmdArgs[i]);
				i++;
				argsarray.add(cmdArgs[i]);
				i++;
				String relation = cmdArgs[i];
				argsarray.add(relation);
				if (!relation.startsWith("no")) {
					i++;
					argsarray.add(cmdArgs[i]);
				}
			} else if (cmdArgs[i].startsWith("-enc")) {
				argsarray.add(cmdArgs[i]);
				i++;
				argsarray.add(cmdArgs[i]);
			} else if (cmdArgs[i].startsWith("@")) {
				String filename = cmdArgs[i].substring(1);
				// The tokens parsed from the option file are inserted where the @ argument stood,
				// so they are interpreted in that position in the second pass.
				argsarray.addAll(new CLParser().parse(new File(filename)));
			} else {
				argsarray.add(cmdArgs[i]);
			}
		}
		String[] args = argsarray.toArray(new String[argsarray.size()]);
		// Default values
		ArrayList<Rule> defmaps = new ArrayList<Rule>();
		// These defaults are used only by a text type whose rule list is still empty after
		// parsing.
		defmaps.add(new Rule(DIGIT, Rule.RANDOM0, null, DIGIT));
		defmaps.add(new Rule(UC, Rule.RANDOM0, null, UC));
		defmaps.add(new Rule(LC, Rule.RANDOM0, null, LC));
		defmaps.add(new Rule(PUNC, Rule.NOCHANGE, null, 0));
		ArrayList<Rule> ptocamap = new ArrayList<Rule>();
		// A null map means the text type is not handled. GOCA, NOP and TLE stay null until -goca,
		// -nop or -tle creates their list.
		ArrayList<Rule> gocamap = null;
		ArrayList<Rule> nopmap = null;
		ArrayList<Rule> tlemap = null;
		// Location masks collect HEADER, RESOURCES and DOCUMENT bits per text type; 0 means none
		// was given.
		int plocation = 0;
		int glocation = 0;
		int nlocation = 0;
		int tlocation = 0;
		String penc = "CP500";
		String genc = "CP500";
		String nenc = "CP500";
		String tenc = "CP500";
		String inpath = null;
		String outpath = null;
		String type = null;
		boolean xioca = false;
		boolean xim = false;
		int gocamode = 0;
		boolean sbcoca = false;
		boolean cache = false;
		String[] exclude = null;
		long seed = 0;
		int debug = 0;
		// -map, -enco, -head, -reso and -docu apply to currentmap. It starts at the PTOCA list, so
		// these options given before any text type affect PTOCA.
		ArrayList<Rule> currentmap = ptocamap;
		// Parse command-line arguments
		for (int i = 0; i < args.length; i++) {
			// Most options match on a prefix, so "-version" or "-fullversion" are accepted. -xim,
			// -goca, -nop, -tle and -map must match exactly.
			if (args[i].startsWith("-vers")) {
				System.out.println("Customer Data Scrambler version " + HVERSION);
				System.exit(0);
			} else if (args[i].startsWith("-fullv")) {
				System.out.println("Customer Data Scrambler " + HVERSION + " version " + VERSION + " (" + DATE + ")");
				System.exit(0);
			} else if (args[i].startsWith("-help")) {
				usage(0);
			} else if (args[i].startsWith("-xioc")) {
				xioca = true;
			} else if (args[i].equals("-xim")) {
				xim = true;
			} else if (args[i].startsWith("-sgoc")) {
				// -sgoca and -xgoca both set gocamode, so the later one wins.
				gocamode = GOCACOMMANDS;
			} else if (args[i].startsWith("-xgoc")) {
				gocamode = GOCAEMPTY;
			} else if (args[i].startsWith("-sbco")) {
				sbcoca = true;
			} else if (args[i].startsWith("-debu")) {
				// -debug takes the next argument as an integer level.
				i++;
				debug = Integer.parseInt(args[i]);
			} else if (args[i].startsWith("-ptoc")) {
				currentmap = ptocamap;
			} else if (args[i].startsWith("-nopt")) {
				ptocamap = null;
			} else {
				//  Not created by default
				if (args[i].startsWith("-nogo")) {
					gocamap = null;
				} else if (args[i].startsWith("-nono")) {
					nopmap = null;
				} else if (args[i].startsWith("-notl")) {
					tlemap = null;
				} else if (args[i].equals("-goca")) {
					if (gocamap == null) {
						gocamap = new ArrayList<Rule>();
					}
					// GOCA text alone is mode 1, as in the window; -sgoca and -xgoca keep theirs.
					if (gocamode == 0) {
						gocamode = GOCATEXT;
					}
					currentmap = gocamap;
				} else if (args[i].equals("-nop")) {
					if (nopmap == null) {
						nopmap = new ArrayList<Rule>();
					}
					currentmap = nopmap;
				} else if (args[i].equals("-tle")) {
					if (tlemap == null) {
						tlemap = new ArrayList<Rule>();
					}
					currentmap = tlemap;
				} else if (args[i].equals("-map")) {
					Rule rule;
					// The relation sits two tokens after -map. i is moved to the rule's last token
					// so the loop's i++ lands on the next option. For "-map LC random0-from LC", i
					// grows by 3 here and then by 1.
					String relation = args[i + 2];
					if (relation.startsWith("no")) {
						rule = new Rule(args[i + 1], args[i + 2], null);
						i += 2;
					} else {
						rule = new Rule(args[i + 1], args[i + 2], args[i + 3]);
						i += 3;
					}
					// Inserting at index 0 reverses the order, so the last -map given comes first
					// in the list.
					currentmap.add(0, rule);
				} else if (args[i].startsWith("-enco")) {
					i++;
					String encoding = args[i];
					// Only these five charset names are accepted; anything else stops parsing with
					// a ParseException.
					if (!encoding.equals("CP037") && !encoding.equals("CP500") && !encoding.equals("US-ASCII") && !encoding.equals("UTF-8") && !encoding.equals("UTF-16BE")) {
						throw new ParseException("Encoding must be CP037, CP500, US-ASCII, UTF-8 or UTF-16BE; " + "found \"" + encoding + "\"");
					}
					// Compares references to find which type currentmap is. If it matches none of
					// GOCA, NOP or TLE, the value goes to PTOCA.
					if (currentmap == gocamap) {
						genc = encoding;
					} else if (currentmap == nopmap) {
						nenc = encoding;
					} else if (currentmap == tlemap) {
						tenc = encoding;
					} else {
						penc = encoding;
					}
				} else if (args[i].startsWith("-head")) {
					// Bits are ORed in, so -head, -reso and -docu add up for the current type.
					if (currentmap == gocamap) {
						glocation |= HEADER;
					} else if (currentmap == nopmap) {
						nlocation |= HEADER;
					} else if (currentmap == tlemap) {
						tlocation |= HEADER;
					} else {
						plocation |= HEADER;
					}
				} else if (args[i].startsWith("-reso")) {
					if (currentmap == gocamap) {
						glocation |= RESOURCES;
					} else if (currentmap == nopmap) {
						nlocation |= RESOURCES;
					} else if (currentmap == tlemap) {
						tlocation |= RESOURCES;
					} else {
						plocation |= RESOURCES;
					}
				} else if (args[i].startsWith("-docu")) {
					if (currentmap == gocamap) {
						glocation |= DOCUMENT;
					} else if (currentmap == nopmap) {
						nlocation |= DOCUMENT;
					} else if (currentmap == tlemap) {
						tlocation |= DOCUMENT;
					} else {
						plocation |= DOCUMENT;
					}
				} else if (args[i].startsWith("-cach")) {
					cache = true;
				} else if (args[i].startsWith("-")) {
					// Unknown options are fatal
					report("Unknown option: " + args[i], 1);
				} else if (inpath == null) {
					inpath = args[i];
				} else if (outpath == null) {
					outpath = args[i];
				} else if (type == null) {
					type = args[i];
				} else {
					// Too many file names specified
					report("Too many parameters: " + args[i], 2);
				}
			}
		}
		// Exit statuses are 3 for no input, 4 for no output and 5 when the input file does not
		// exist.
		if (inpath == null) {
			report("Please enter an input and output file name", 3);
		}
		if (outpath == null) {
			report("Please enter an output file name", 4);
		}
		File infile = new File(inpath);
		if (!infile.exists()) {
			report("Unable to find " + inpath, 5);
		}
		File outfile = new File(outpath);
		// Fill in the default values
		if (ptocamap != null && ptocamap.size() == 0) {
			ptocamap.addAll(defmaps);
		}
		if (gocamap != null && gocamap.size() == 0) {
			gocamap.addAll(defmaps);
		}
		if (nopmap != null && nopmap.size() == 0) {
			nopmap.addAll(defmaps);
		}
		if (tlemap != null && tlemap.size() == 0) {
			tlemap.addAll(defmaps);
		}
		// A type with no location option defaults to RESOURCES | DOCUMENT. For NOP the default
		// also adds HEADER.
		if (ptocamap != null && plocation == 0) {
			plocation = RESOURCES | DOCUMENT;
		}
		if (gocamap != null && glocation == 0) {
			glocation = RESOURCES | DOCUMENT;
		}
		if (nopmap != null && nlocation == 0) {
			nlocation = HEADER | RESOURCES | DOCUMENT;
		}
		if (tlemap != null && tlocation == 0) {
			tlocation = RESOURCES | DOCUMENT;
		}
		IHandler handler;
		// The handler is chosen by the input name's suffix, compared case-sensitively. AFP and
		// IPDS get all the settings, PDF gets only the PTOCA rules with the cache, exclude and
		// seed values, and any other suffix throws an IOException.
		if (inpath.endsWith(".afp") || inpath.endsWith(".list3820")) {
			handler = new AFPHandler(infile, outfile, true, debug, xioca, xim, gocamode, sbcoca, plocation, ptocamap, penc, glocation, gocamap, genc, nlocation, nopmap, nenc, tlocation, tlemap, tenc, cache, exclude, seed);
		} else if (inpath.endsWith(".ipds") || inpath.endsWith(".ipd")) {
			handler = new IPDSHandler(infile, outfile, false
					, debug, xioca, xim, gocamode, sbcoca, plocation, ptocamap, penc, glocation, gocamap, genc, nlocation, nopmap, nenc, tlocation, tlemap, tenc, cache, exclude, seed);
		} else if (inpath.endsWith(".pdf")) {
			handler = new PDFHandler(infile, outfile, ptocamap, cache, exclude, seed);
		} else {
			throw new IOException("Don't know how to read " + infile);
		}
		handler.process(null);
		// The writer is flushed rather than closed, so System.out stays open.
		PrintWriter pw = new PrintWriter(System.out);
		handler.summarize(pw);
		pw.flush();
	}
}
