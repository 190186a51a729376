/*
 * Temporal denoise on the CPU. denoise buffers each frame's Lab lightness channel and schedules
 * processQueued, which blends a seven-frame window with fastNlMeansDenoisingMulti and puts the
 * result back as that image's L channel. processQueued is synchronized, so queued runs go one at a
 * time while sharing the frames queue with denoise. Images reach multiFrames' out queue either
 * directly from denoise or from processQueued.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.opencv.CvTools;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class FilterDenoiseMultiCpu extends FilterDenoise {

    /**
     * Lightness channels of recent frames, oldest first. denoise adds to it; each processQueued
     * run reads the first seven and removes one.
     */
    private ConcurrentLinkedQueue<Mat> frames = new ConcurrentLinkedQueue<>();
    private int radius;
    private final FilterNoiseMultiFrames multiFrames;

    public FilterDenoiseMultiCpu(double strength, FilterNoiseMultiFrames multiFrames) {
	// Truncates strength*3 and makes it odd: 2.0 gives 6, then (6/2<<1)+1 = 7; 2.5 also gives 7.
	radius = (int) (strength * 3);
	radius = (radius / 2 << 1) + 1;
	this.multiFrames = multiFrames;

    }

    @Override
    public void denoise(Image2Process i2pImage) {
	if (!i2pImage.getJobParts().getNoise().isEnabled()) {
	    multiFrames.addToOutQueue(i2pImage);
	    return;
	}
	Mat mat = i2pImage.getMat();
	Mat labMat = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2Lab);
	List<Mat> labChannels = new ArrayList<>();
	Core.split(labMat, labChannels);
	mat = labChannels.get(0);
	labChannels.remove(mat);

	CvTools.release(labChannels);
	CvTools.release(labMat);
	frames.add(mat);
	// Frames with index below 3, and frames arriving after input is exhausted, are forwarded
	// without temporal denoise.
	if (i2pImage.getIndex() >= 3 && !multiFrames.isInQueueProcessed()) {

	    NpThreadPool.getInstance().getExecutor(getClass().getName() + "_innerprocess_" + hashCode(), 1)
		    .execute(new Runnable() {

			@Override
			public void run() {
			    processQueued(i2pImage);

			}
		    });

	} else {
	    multiFrames.addToOutQueue(i2pImage);
	}

	// Back-pressure: the caller blocks until the worker has slid the buffer down to seven frames
	// or fewer.
	while (frames.size() > 7) {
	    ThreadTools.sleep();
	}

    }

    private synchronized void processQueued(Image2Process i2pImage) {
	if (multiFrames.isCancelled()) {
	    return;
	}
	// Waits for a full window of 7 unless cancelled or input is exhausted; with fewer frames this
	// image goes out without temporal denoise.
	while (frames.size() < 7 && !multiFrames.isCancelled() && !multiFrames.isInQueueProcessed()) {
	    ThreadTools.sleep();
	}
	if (frames.size() < 7) {
	    multiFrames.addToOutQueue(i2pImage);
	    return;
	}
	// applying the denoise
	Mat dst = null;
	// Clamped to 3..13, so a scaled radius of 21 gives 13 and a scaled radius of 1 gives 3.
	int searchWindowSize = Math.min(13, Math.max(3, getScaledRadius(radius, i2pImage)));
	List<Mat> frameMats = new ArrayList<>();
	frameMats.addAll(frames);
	List<Mat> frameInput = new ArrayList<>();
	for (int i = 0; i < 7; i++) {
	    frameInput.add(frameMats.get(i));
	}
	if (i2pImage.getOutputMultiplyCount() > 0) {
	    dst = CvTools.createMat();
	    // Denoises window position 3, the middle of seven, with strength 200 and template size 7.
	    // Only the L channel is replaced, so this image keeps its own colour channels.
	    Photo.fastNlMeansDenoisingMulti(frameInput, dst, 3, frameInput.size(), 200, 7, searchWindowSize);
	    Mat mat = CvTools.convertColorMode(i2pImage.getMat(), Imgproc.COLOR_BGR2Lab);

	    List<Mat> labChannels = new ArrayList<>();
	    Core.split(mat, labChannels);
	    labChannels.remove(0);

	    labChannels.add(0, dst);
	    Core.merge(labChannels, mat);
	    Mat result = CvTools.convertColorMode(mat, Imgproc.COLOR_Lab2BGR);
	    CvTools.release(mat);
	    CvTools.release(dst);
	    CvTools.release(labChannels);
	    i2pImage.setMat(result);
	}
	multiFrames.addToOutQueue(i2pImage);
	// Dropping the oldest frame slides the window by one for the next queued run.
	frames.poll();
    }

    @Override
    public boolean isAsync() {
	return true;
    }

    @Override
    public void setStrength(double strength) {
	radius = (int) (strength * 3);
	radius = (radius / 2 << 1) + 1;
    }
}
