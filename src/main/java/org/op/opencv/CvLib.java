package org.op.opencv;

/**
 * Loads the OpenCV natives. Must be called before the first Mat is created; later calls do
 * nothing.
 */
public class CvLib {

	private static boolean loaded = false;

	public static synchronized void loadLibrary() {
		if (!loaded) {
			nu.pattern.OpenCV.loadLocally();
			loaded = true;
		}
	}
}
