/*
 * Runs the knn2d kernel through OpenCLProcessor on a noisy orange image. For each channel it
 * checks that the mean stays near the base colour and that the standard deviation falls below half
 * of the input's. The test is skipped rather than failed when no OpenCL platform can be listed.
 */
package org.op.ocl.javacl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.Assume;
import org.junit.Test;

import com.nativelibs4java.opencl.JavaCL;

public class OpenCLProcessorTest {

	/** knn2d through JavaCL on PoCL smooths noise around an orange colour and keeps the colour. */
	@Test
	public void runsKnn2dOnPocl() throws Exception {
		boolean platform;
		try {
			// Any Throwable, including a link error from missing native libraries, counts as no
			// platform.
			platform = JavaCL.listPlatforms().length > 0;
		} catch (Throwable t) {
			platform = false;
		}
		Assume.assumeTrue("no BridJ natives or OpenCL platform", platform);

		int w = 64, h = 48;
		int[] base = { 220, 120, 40 };
		BufferedImage in = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(3);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = 0;
				// Each channel is its base value plus Gaussian noise with deviation 15, clamped to
				// 0..255 and shifted in red first, so red ends up in bits 16 to 23. The fixed seed
				// gives the same image on every run.
				for (int c = 0; c < 3; c++) rgb = rgb << 8 | Math.max(0, Math.min(255, base[c] + (int) (random.nextGaussian() * 15)));
				in.setRGB(x, y, rgb);
			}
		}
		BufferedImage out = OpenCLProcessor.getInstance().process(new BufferedImage[] { in }, new Object[] { 2, 0.02f, 0.79f, 16f, 0.2f },
				"/org/op/ocl/kernels/denoise.cl", "knn2d", null);

		for (int c = 0; c < 3; c++) {
			// A shift of 16 - 8 * c picks red, green and blue for c = 0, 1 and 2, matching the
			// order of base.
			double[] sIn = stats(in, 16 - 8 * c), sOut = stats(out, 16 - 8 * c);
			assertEquals(base[c], sOut[0], 3);
			assertTrue(sOut[1] < sIn[1] / 2);
		}
	}

	/** Mean and standard deviation of the channel at the bit shift. */
	private static double[] stats(BufferedImage image, int shift) {
		double sum = 0, sum2 = 0, n = image.getWidth() * image.getHeight();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int v = image.getRGB(x, y) >> shift & 255;
				sum += v;
				sum2 += v * v;
			}
		}
		// The variance is the mean of v² minus the squared mean, e.g. values 10 and 20 give 250 −
		// 225 = 25 and a deviation of 5.
		return new double[] { sum / n, Math.sqrt(sum2 / n - sum * sum / n / n) };
	}
}
