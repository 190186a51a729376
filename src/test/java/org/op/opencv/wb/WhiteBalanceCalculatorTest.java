/*
 * Checks that calcAutoWhiteBalance returns no shift for a neutral grey frame. For a frame with a
 * colour cast it must return a temperature and tint shift that, applied by
 * CvImageAdjustments.colorTemp, cuts the spread between the channel means to under a third.
 */
package org.op.opencv.wb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.effects.CvImageAdjustments;
import org.op.video.app.AppFixture;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class WhiteBalanceCalculatorTest {

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	/**
	 * The difference between the largest and smallest of the three channel means is zero for a
	 * neutral frame. For the tinted frame it is 150 − 95 = 55.
	 */
	private static double spread(Mat m) {
		Scalar mean = Core.mean(m);
		double max = Math.max(mean.val[0], Math.max(mean.val[1], mean.val[2]));
		double min = Math.min(mean.val[0], Math.min(mean.val[1], mean.val[2]));
		return max - min;
	}

	/** A blue-green cast gives a warming, magenta shift; applied as temperature and tint it neutralises the frame. */
	@Test
	public void tintedFrame() {
		Mat grey = new Mat(48, 64, CvType.CV_8UC3, new Scalar(120, 120, 120));
		assertArrayEquals(new int[] { 0, 0 }, WhiteBalanceCalculator.calcAutoWhiteBalance(grey));

		Mat tinted = new Mat(48, 64, CvType.CV_8UC3, new Scalar(150, 135, 95));
		int[] shift = WhiteBalanceCalculator.calcAutoWhiteBalance(tinted);
		assertTrue(shift[0] > 5);
		assertTrue(shift[1] > 0);
		double before = spread(tinted);
		// colorTemp must change the Mat passed in, since spread is measured on tinted again
		// afterwards.
		new CvImageAdjustments().colorTemp(tinted, shift[0], shift[1]);
		assertTrue(spread(tinted) < before / 3);
	}
}
