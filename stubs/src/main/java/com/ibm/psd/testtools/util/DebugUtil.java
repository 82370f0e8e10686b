// Stand-in for an outside library that can't be had: only the member this program calls.
package com.ibm.psd.testtools.util;

/**
 * Debugging help.
 */
public class DebugUtil {
	private DebugUtil() {
	}

	/**
	 * Names the code that called the method asking, as class.method:line.
	 */
	public static String getCaller() {
		// [0] is this method, [1] the method that asks, [2] its caller
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if (trace.length < 3) {
			return "unknown";
		}
		StackTraceElement e = trace[2];
		return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
	}
}
