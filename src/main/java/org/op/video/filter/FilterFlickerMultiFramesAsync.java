package org.op.video.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Removes brightness flicker: each frame's mean brightness is pulled to the mean over the
 * JobPartFlicker window of frames before and after it. Differences above the threshold (0..255)
 * are taken as real changes (e.g. a cut) and left alone. Frames are held back until the frames
 * after them have arrived.
 */
public class FilterFlickerMultiFramesAsync extends QueueProcessor {

	/**
	 * Frames not sent on yet, with their brightness.
	 */
	private final Deque<Image2Process> pending = new ArrayDeque<>();
	private final List<Double> pendingMeans = new ArrayList<>();
	/**
	 * Brightness of the frames already sent on, the newest last.
	 */
	private final List<Double> pastMeans = new ArrayList<>();

	public FilterFlickerMultiFramesAsync(OrderedQueue inQueue) {
		super(inQueue);
	}

	@Override
	protected void finishProcessing() {
		while (!pending.isEmpty()) {
			sendFirst();
		}
	}

	@Override
	protected int getNrOfThreads() {
		// frames must arrive in order
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected Throwable process(QueueElement queueElement) {
		Image2Process image2Process = (Image2Process) queueElement;
		JobPartFlicker flicker = image2Process.getJobParts().getFlicker();
		if (!flicker.isEnabled() || CvTools.isEmpty(image2Process.getMat())) {
			// the frames held back go first, and the window starts anew
			finishProcessing();
			pastMeans.clear();
			addToOutQueue(image2Process);
			return null;
		}
		pending.addLast(image2Process);
		pendingMeans.add(getBrightness(image2Process));
		if (pending.size() > flicker.getWindow()) {
			sendFirst();
		}
		return null;
	}

	/**
	 * Corrects the oldest held frame against its window and sends it on.
	 */
	private void sendFirst() {
		Image2Process i2p = pending.pollFirst();
		double mean = pendingMeans.remove(0);
		JobPartFlicker flicker = i2p.getJobParts().getFlicker();
		int window = flicker.getWindow();

		double sum = mean;
		int count = 1;
		for (int i = Math.max(0, pastMeans.size() - window); i < pastMeans.size(); i++) {
			sum += pastMeans.get(i);
			count++;
		}
		for (int i = 0; i < Math.min(window, pendingMeans.size()); i++) {
			sum += pendingMeans.get(i);
			count++;
		}
		double target = sum / count;
		if (mean > 0 && Math.abs(target - mean) <= flicker.getThreshold() && Math.abs(target - mean) > 0.01) {
			double gain = target / mean;
			Core.multiply(i2p.getMat(), new Scalar(gain, gain, gain), i2p.getMat());
		}
		pastMeans.add(mean);
		if (pastMeans.size() > window) {
			pastMeans.remove(0);
		}
		addToOutQueue(i2p);
	}

	private static double getBrightness(Image2Process i2p) {
		Mat grey = CvTools.convertColorMode(i2p.getMat(), Imgproc.COLOR_BGR2GRAY);
		double mean = Core.mean(grey).val[0];
		CvTools.release(grey);
		return mean;
	}
}
