package org.op.video.analyzer;

import java.util.Arrays;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

/**
 * Sums the grey histogram of all frames and derives the levels for auto levels from it.
 */
public class FrameAnalyzerHistogram extends FrameAnalyzer {

	private final double cropFraction;
	private final long[] histogram = new long[256];

	/**
	 * @param cropFraction fraction of the pixels that may be cut at each end of the histogram
	 */
	public FrameAnalyzerHistogram(double cropFraction, OrderedQueue inQueue) {
		super(inQueue);
		this.cropFraction = cropFraction;
	}

	@Override
	protected void analyze(Image2Process i2p) {
		long[] h = getHistogram(i2p.getMat());
		for (int i = 0; i < histogram.length; i++) {
			histogram[i] += h[i];
		}
	}

	/** 256-bin histogram of a 1-channel 8-bit image */
	public long[] getHistogram(Mat mat) {
		Mat hist = CvTools.createMat();
		Mat noMask = CvTools.createMat();
		MatOfInt channels = new MatOfInt(0), bins = new MatOfInt(256);
		MatOfFloat range = new MatOfFloat(0, 256);
		Imgproc.calcHist(Arrays.asList(mat), channels, noMask, hist, bins, range);
		long[] ret = new long[256];
		for (int i = 0; i < 256; i++) {
			ret[i] = Math.round(hist.get(i, 0)[0]);
		}
		CvTools.release(Arrays.asList(hist, noMask, channels, bins, range));
		return ret;
	}

	/**
	 * Levels after cutting pixelsToCut pixels at each end: min and max are the first and last bins
	 * left, mid lies halfway between (a linear stretch), all as fractions 0..1.
	 */
	public MinMax getHistogramCrop(long[] histogram, int pixelsToCut) {
		int low = 0;
		long sum = 0;
		while (low < 255 && (sum += histogram[low]) <= pixelsToCut) {
			low++;
		}
		int high = 255;
		sum = 0;
		while (high > low && (sum += histogram[high]) <= pixelsToCut) {
			high--;
		}
		double min = low / 255.0;
		double max = high / 255.0;
		return new MinMax(min, (min + max) / 2, max);
	}

	@Override
	public void putResults(Job job) {
		long total = 0;
		for (long h : histogram) {
			total += h;
		}
		if (total == 0 || isCancelled()) {
			return;
		}
		job.getAnalysisData().setHistogramHist(histogram.clone());
		job.getAnalysisData().setHistogramMinMax(getHistogramCrop(histogram, (int) (cropFraction * total)));
	}
}
