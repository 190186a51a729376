package org.op.tools.files;

import java.io.File;

/**
 * Path help.
 */
public class Path {

	/** Joins a folder and a relative path with the system separator. */
	public static String combine(String path1, String path2) {
		return new File(path1, path2).getPath();
	}
}
