package org.op.tools.misc;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

/**
 * String help. Numbers and times are formatted the way ffmpeg reads them, whatever the default
 * locale.
 */
public class StringTools {

	public static final String BR = "\n";

	/** Digits only, e.g. "v2.5b" gives "25". */
	public static String keepNumbers(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	public static String toStringWithStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Accents are dropped ("é" gives "e"); other non-ASCII characters are removed. */
	public static String toAsciiString(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
	}

	public static String truncate(String s, int maxLen) {
		if (s.length() <= maxLen) return s;
		return s.substring(0, maxLen);
	}

	/** Fixed number of decimals with '.' as separator, e.g. 25 with 2 gives "25.00". */
	public static String toString(double v, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", v);
	}

	/** Zero-padded to at least digits places, e.g. 12 with 5 gives "00012". */
	public static String toString(int v, int digits) {
		return String.format(Locale.US, "%0" + digits + "d", v);
	}

	/** ffmpeg time HH:MM:SS.mmm, e.g. 3723004 gives "01:02:03.004". */
	public static String getMsToTimeString(long ms) {
		return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
	}

	/**
	 * Readable gives M:SS (H:MM:SS from one hour on), e.g. 65000 gives "1:05"; otherwise the
	 * ffmpeg time.
	 */
	public static String getMsToTimeStringReadable(int ms, boolean readable) {
		if (!readable) return getMsToTimeString(ms);
		int s = ms / 1000;
		if (s >= 3600) return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	/** Whole numbers, e.g. "640x360". */
	public static String toSizeString(double w, double h) {
		return Math.round(w) + "x" + Math.round(h);
	}

	public static String replaceLast(String s, String find, String repl) {
		int pos = s.lastIndexOf(find);
		if (pos < 0) return s;
		return s.substring(0, pos) + repl + s.substring(pos + find.length());
	}

	/** Unicode NFC; null gives "". */
	public static String normalize(String s) {
		if (s == null) return "";
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}

	/**
	 * URL encoding (UTF-8): the result holds no XML markup characters, so it survives the XML
	 * parser unchanged and fromXmlSafeString restores the text.
	 */
	public static String toXmlSafeString(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String fromXmlSafeString(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** #rrggbb, read back by Color.decode. */
	public static String getColorHexCode(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/** UTF-8 bytes of s. */
	public static InputStream getInputStream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Characters other than letters, digits, '.', '-' and '_' become '_'. */
	public static String getWebSafeFileName(String s) {
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
