package com.jhlabs.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {

	/** A cosine of 3 periods over 16 points: peaks at bins 3 and 13, then back to the input. */
	@Test
	public void forwardAndBack1D() {
		int n = 16;
		float[] re = new float[n], im = new float[n], orig = new float[n];
		for (int i = 0; i < n; i++) {
			re[i] = orig[i] = (float) Math.cos(2 * Math.PI * 3 * i / n);
		}
		FFT fft = new FFT(4);
		fft.transform1D(re, im, 4, n, true);
		for (int i = 0; i < n; i++) {
			double mag = Math.hypot(re[i], im[i]);
			assertEquals("bin " + i, i == 3 || i == 13 ? n / 2 : 0, mag, 1e-3);
		}
		fft.transform1D(re, im, 4, n, false);
		assertArrayEquals(orig, re, 1e-5f);
		assertArrayEquals(new float[n], im, 1e-5f);
	}
}
