package com.fenlavik.testtools.hidetext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: makes and reads back AFP structured fields and IPDS commands, and runs the
 * command line.
 */
class Records {
	static final int PTX = 0xD3EE9B, TLE = 0xD3A090, NOP = 0xD3EEEE, BPG = 0xD3A8AF, BDT = 0xD3A8A8;
	static final int GDD = 0xD3A6BB, GAD = 0xD3EEBB, BDD = 0xD3A6EB, BDA = 0xD3EEEB, IPD = 0xD3EEFB;
	static final int WT = 0xD62D, WI2 = 0xD64E, END = 0xD65D, NOPI = 0xD603;

	/** One AFP field, 0x5A first, with an 8-byte header. */
	static byte[] sf(int id, byte[] data) {
		int len = data.length + 8;
		byte[] b = new byte[len + 1];
		b[0] = 0x5A;
		b[1] = (byte) (len >> 8);
		b[2] = (byte) len;
		b[3] = (byte) (id >> 16);
		b[4] = (byte) (id >> 8);
		b[5] = (byte) id;
		System.arraycopy(data, 0, b, 9, data.length);
		return b;
	}

	/** One IPDS command: length, code, flag, data. */
	static byte[] cmd(int code, byte[] data) {
		int len = data.length + 5;
		byte[] b = new byte[len];
		b[0] = (byte) (len >> 8);
		b[1] = (byte) len;
		b[2] = (byte) (code >> 8);
		b[3] = (byte) code;
		System.arraycopy(data, 0, b, 5, data.length);
		return b;
	}

	/** PTOCA: one Transparent Data control sequence holding the text in EBCDIC. */
	static byte[] ptoca(String text) {
		byte[] t = ebcdic(text);
		return cat(new byte[] { 0x2B, (byte) 0xD3, (byte) (t.length + 2), (byte) 0xDA }, t);
	}

	static byte[] ebcdic(String s) {
		try {
			return s.getBytes("CP500");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String text(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, "CP500");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	static File write(File dir, String name, byte[]... parts) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), cat(parts));
		return f;
	}

	/** Reads an AFP file back: each field's id in [0] (as an int array of one) and data. */
	static List<Object[]> readAfp(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		List<Object[]> result = new ArrayList<Object[]>();
		for (int i = 0; i < b.length;) {
			if (b[i] != 0x5A) {
				throw new IOException("no 0x5A at " + i);
			}
			int len = 256 * (b[i + 1] & 255) + (b[i + 2] & 255);
			if (len < 8 || i + 1 + len > b.length) {
				throw new IOException("bad length at " + i);
			}
			int id = ((b[i + 3] & 255) << 16) | ((b[i + 4] & 255) << 8) | (b[i + 5] & 255);
			byte[] data = new byte[len - 8];
			System.arraycopy(b, i + 9, data, 0, len - 8);
			result.add(new Object[] { id, data });
			i += 1 + len;
		}
		return result;
	}

	/** Reads an IPDS file back: each command's code and data. */
	static List<Object[]> readIpds(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		List<Object[]> result = new ArrayList<Object[]>();
		for (int i = 0; i < b.length;) {
			int len = 256 * (b[i] & 255) + (b[i + 1] & 255);
			if (len < 5 || i + len > b.length) {
				throw new IOException("bad length at " + i);
			}
			int code = ((b[i + 2] & 255) << 8) | (b[i + 3] & 255);
			byte[] data = new byte[len - 5];
			System.arraycopy(b, i + 5, data, 0, len - 5);
			result.add(new Object[] { code, data });
			i += len;
		}
		return result;
	}

	/** The data of the first record with this id. */
	static byte[] first(List<Object[]> records, int id) {
		for (Object[] r : records) {
			if ((Integer) r[0] == id) {
				return (byte[]) r[1];
			}
		}
		return null;
	}

	static int count(List<Object[]> records, int id) {
		int n = 0;
		for (Object[] r : records) {
			if ((Integer) r[0] == id) {
				n++;
			}
		}
		return n;
	}

	/** Runs the command line in this JVM and gives back what it printed. */
	static String run(String... args) throws IOException {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			HideText2.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/** Same length; letters stay letters of their case, digits stay digits, other characters kept. */
	static boolean sameShape(String in, String out) {
		if (in.length() != out.length()) {
			return false;
		}
		for (int i = 0; i < in.length(); i++) {
			char a = in.charAt(i), b = out.charAt(i);
			boolean ok = Character.isUpperCase(a) ? Character.isUpperCase(b)
					: Character.isLowerCase(a) ? Character.isLowerCase(b)
					: Character.isDigit(a) ? Character.isDigit(b) : a == b;
			if (!ok) {
				return false;
			}
		}
		return true;
	}
}
