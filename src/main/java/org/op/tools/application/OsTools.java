/*
 * Answers platform questions from the JVM's os.name, os.arch and sun.arch.data.model properties,
 * lowercasing the first two and reading a missing one as empty, so the checks then return false.
 */
package org.op.tools.application;

/**
 * Operating system and architecture queries.
 */
public class OsTools {

	private static String os() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	private static String arch() {
		return System.getProperty("os.arch", "").toLowerCase();
	}

	public static boolean isOsWindows() {
		return os().startsWith("windows");
	}

	public static boolean isOsMac() {
		return os().startsWith("mac");
	}

	/** x86 64 bit (amd64 / x86_64). */
	public static boolean isX64() {
		return arch().equals("amd64") || arch().equals("x86_64");
	}

	/** x86 32 bit. */
	public static boolean isX86() {
		// matches() needs the whole name to fit, so i386 through i686 count but longer names do
		// not.
		return arch().equals("x86") || arch().matches("i[3-6]86");
	}

	/** "32" or "64" from sun.arch.data.model, else from os.arch. */
	public static String getDatamodel() {
		String model = System.getProperty("sun.arch.data.model");
		if ("32".equals(model) || "64".equals(model)) return model;
		// Any other architecture name containing 64, such as aarch64, counts as 64-bit.
		return arch().contains("64") ? "64" : "32";
	}
}
