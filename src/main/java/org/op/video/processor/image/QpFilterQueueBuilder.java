package org.op.video.processor.image;

import org.opencv.core.Size;

/**
 * Decides how many threads the filter stage can use.
 */
public class QpFilterQueueBuilder {

	/** Memory one frame in flight takes per filter thread, in frame buffers of 3 bytes per pixel */
	private static final int BUFFERS_PER_THREAD = 24;

	/**
	 * One thread per processor, fewer when the heap cannot hold the frames they work on; at least
	 * one.
	 */
	public int getAvailableThreads(Size frameSize) {
		int cores = Runtime.getRuntime().availableProcessors();
		long frameBytes = (long) Math.max(1, frameSize.width * frameSize.height * 3);
		long byMemory = Runtime.getRuntime().maxMemory() / (frameBytes * BUFFERS_PER_THREAD);
		return (int) Math.max(1, Math.min(cores, byMemory));
	}
}
