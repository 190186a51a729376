/*
 * Counts named events in one static map shared by all callers; inc adds one per call under the
 * class lock, and getString lists each name with its count, one per line.
 */
package org.op.tools;

import java.util.HashMap;

public class Counters {

	private static HashMap<String, Long> counts = new HashMap<String, Long>();
	
	public static String COUNT_HTTP_REQ = "HTTP_REQ";
	public static String COUNT_MAT_CREATED = "MAT_CREATED";
	public static String COUNT_MAT_RELEASED = "MAT_RELEASED";
	
	public static synchronized void inc(String name) {
		counts.merge(name, 1L, Long::sum);
	}
	
	public static String getString() {
		String result = "";
		for (String key : counts.keySet()) {
			result = result + key + ": " + counts.get(key) + "\n";
		}
		return result;
	}
}
