package com.jhlabs.math;

/**
 * Performs an in-place FFT on a set of N complex points, where N is a power
 * of 2. The real and imaginary components are held in separate arrays.
 */
public class FFT {

	/**
	 * Creates an FFT that is for processing data arrays of size 2 ^ numbits
	 */
	public FFT(int numbits) {
		// Per-stage twiddle tables, one entry per stage. Stage k combines spans of 2^(k+1) points,
		// so the constructor's numbits caps the k that transform1D can be given.
		w1 = new float[numbits];
		w2 = new float[numbits];
		w3 = new float[numbits];

		int n = 1;
		for (int k = 0; k < numbits; ++k) {
			n <<= 1;
			// Example: k=1 gives n=4, theta=-pi/2, w1≈-0.707, w2=-1, w3=-1.
			double theta = -2 * Math.PI / n;
			w1[k] = (float) Math.sin(0.5 * theta);
			// -2*sin²(theta/2) equals cos(theta)-1. The recurrence below adds this to the current
			// value instead of multiplying by cos, which keeps precision for small angles.
			w2[k] = -2.0f * w1[k] * w1[k];
			w3[k] = (float) Math.sin(theta);
		}
	}

	/**
	 * Calculates the FFT on a 1D array of data.
	 * 
	 * @param xr
	 *            Pointer to array of real components of the data. The
	 *            coefficients will be placed in xr.
	 * @param xi
	 *            Pointer to array of imaginary components of the data. The
	 *            coefficients will be placed in xi.
	 * @param k
	 *            The number of bits used in the transform. The size of the
	 *            transform is N = 2 ^ k.
	 * @param n
	 *            The number of data points N.
	 * @param real_to_complex
	 *            If true, the forward transform is calculated, otherwise the
	 *            inverse transform, normalized by 1/N.
	 */
	public void transform1D(float[] xr, float[] xi, int k, int n,
			boolean real_to_complex) {

		int n2, n1, a, i, j, ii, kmax;
		float xtmpr, xtmpi, aa;

		// Bit reversal
		j = 0;
		// j is always the bit reversal of i. Swapping only when i > j moves each pair once; for
		// n=8 the swaps are 1↔4 and 3↔6.
		for (i = 0; i < n; ++i) {
			if (i > j) {
				// swap elements
				float t = xr[j];
				xr[j] = xr[i];
				xr[i] = t;
				t = xi[j];
				xi[j] = xi[i];
				xi[i] = t;
			}

			kmax = n >> 1;
			// Adds one to j in reversed bit order: it clears the high set bits, then sets the next
			// free one.
			while (j >= kmax && kmax >= 2) {
				j -= kmax;
				kmax >>= 1;
			}
			j += kmax;
		}

		// The inverse uses the negated sine, giving the conjugate twiddles.
		int dir = real_to_complex ? 1 : -1;
		n2 = 1;
		for (int l = 0; l < k; ++l) {
			n1 = n2;
			n2 <<= 1;

			// Compute Fourier coefficients
			float gamma = dir * w3[l];
			float beta1 = w2[l];
			float fi = 0.0f;
			float fr = 1.0f;
			// fr + i*fi starts at 1 and is rotated by theta after each offset a, so every
			// butterfly in one inner loop shares a twiddle.
			for (a = 0; a < n1; ++a) {
				for (i = a; i < n; i += n2) {
					ii = i + n1;
					// Butterfly: the lower element is multiplied by the twiddle. Both results are
					// written back in place, so i must be updated after ii has read xr[i] and
					// xi[i].
					xtmpr = fr * xr[ii] - fi * xi[ii];
					xtmpi = fr * xi[ii] + fi * xr[ii];
					xr[ii] = xr[i] - xtmpr;
					xr[i] += xtmpr;
					xi[ii] = xi[i] - xtmpi;
					xi[i] += xtmpi;
				}
				// The fi update needs the previous fr.
				aa = fr;
				fr = (fr * beta1 - fi * gamma) + fr;
				fi = fi * beta1 + aa * gamma + fi;
			}
		}

		// Normalize
		if (dir == -1) {
			// Only the inverse is scaled, so forward followed by inverse returns the input.
			float norm = 1.0f / n;
			for (i = 0; i < n; ++i) {
				xr[i] *= norm;
				xi[i] *= norm;
			}
		}
	}

	/**
	 * Calculates the FFT on a 2D array of data. Since the FFT is seperable in
	 * two dimensions the 2D transform is performed by assuming each row and
	 * column are independent 1D transforms.
	 * 
	 * @param xr
	 *            Pointer to array of real components of the data. The
	 *            coefficients will be placed in xr.
	 * @param xi
	 *            Pointer to array of imaginary components of the data. The
	 *            coefficients will be placed in xi.
	 * @param cols
	 *            Number of columns in the data.
	 * @param rows
	 *            Number of rows in the data.
	 * @param real_to_complex
	 *            If true, the forward transform is calculated, otherwise the
	 *            inverse transform.
	 */
	public void transform2D(float[] xr, float[] xi, int cols, int rows,
			boolean real_to_complex) {

		int i, j, k;

		// Both sizes must be powers of two and no larger than 2^numbits. log2 returns -1
		// otherwise.
		int rowbits = log2(cols);
		int colbits = log2(rows);

		// FFT of the row data
		int n = Math.max(rows, cols);
		// Scratch buffers are sized for the longer dimension so the same pair serves rows and
		// columns.
		float[] tr = new float[n];
		float[] ti = new float[n];
		for (i = 0; i < rows; ++i) {
			int index = i * cols;
			System.arraycopy(xr, index, tr, 0, cols);
			System.arraycopy(xi, index, ti, 0, cols);
			transform1D(tr, ti, rowbits, cols, real_to_complex);
			System.arraycopy(tr, 0, xr, index, cols);
			System.arraycopy(ti, 0, xi, index, cols);
		}

		// FFT of the column data
		for (j = 0; j < cols; ++j) {
			// Data is row-major, so walking a column means stepping by cols.
			k = j;
			for (i = 0; i < rows; ++i) {
				tr[i] = xr[k];
				ti[i] = xi[k];
				k += cols;
			}
			transform1D(tr, ti, colbits, rows, real_to_complex);
			k = j;
			for (i = 0; i < rows; ++i) {
				xr[k] = tr[i];
				xi[k] = ti[i];
				k += cols;
			}
		}
	}

	/**
	 * Finds the smallest log with 2^log >= n, and returns -1 unless 2^log == n exactly: 8→3, 1→0,
	 * 6→-1, 0→-1.
	 */
	private static int log2(int n) {
		int log = 0;
		for (int k = 1; k < n; k *= 2, ++log)
			;
		if (n != (1 << log))
			return -1;
		return log;
	}

	protected float[] w1;
	protected float[] w2;
	protected float[] w3;
}
