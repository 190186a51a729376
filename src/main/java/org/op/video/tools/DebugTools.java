/*
 * Writes a float mask to a numbered PNG file for debugging, scaling each value by 255. The counter
 * in the file name rises only after a save succeeds.
 */
package org.op.video.tools;

import org.op.opencv.CvTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class DebugTools {
	private static int fileIndex = 0;

	public static void saveMask(Size size, float[] mask) {
		saveMask(size, mask, "");
	}

	public static void saveMask(Size size, float[] mask, String nickname) {
		System.out.println("saveMask " + mask + " - " + nickname);
		// Without a size, 1920x1080 is used, so the mask needs at least 2,073,600 values.
		if (size == null)
			size = new Size(1920, 1080);
		try {
			// z walks the mask row by row, so index = row * cols + col; a short mask throws and is
			// only printed.
			int z = 0;
			Mat m1 = new Mat(size, CvType.CV_32FC1);
			for (int row = 0; row < m1.rows(); row++) {
				for (int col = 0; col < m1.cols(); col++) {
					double d = 255 * mask[z++];
					m1.put(row, col, d);
				}
			}

			CvTools.saveImg(m1, "E:/data/temp/mask" + nickname + fileIndex + ".png");
			fileIndex++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
