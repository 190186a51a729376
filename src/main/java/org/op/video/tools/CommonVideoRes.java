package org.op.video.tools;

/**
 * Common video widths.
 */
public class CommonVideoRes {

	private static final int[] COMMON_WIDTHS = { 240, 320, 426, 480, 640, 720, 854, 960, 1024, 1280, 1440, 1600, 1920 };

	/** Returns the common width nearest to the given one, e.g. 1000 gives 1024. */
	public static int getClosestCommonWidth(int width) {
		int best = COMMON_WIDTHS[0];
		for (int w : COMMON_WIDTHS) {
			if (Math.abs(w - width) < Math.abs(best - width)) {
				best = w;
			}
		}
		return best;
	}
}
