/*
 * GIF pass 2: the same pipeline with a writer that uses the palette file from pass 1. File checks
 * and post-steps are inherited, so an export still bounces, loops and post-processes.
 */
package org.op.video.processor;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.converting.VideoBounceMaker;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriterPaletteUse;
import org.opencv.core.Size;

/**
 * GIF pass 2: writes the GIF with the palette made in pass 1.
 */
public class VideoProcessorPaletteUse extends VideoProcessor {

	private final String paletteFile;

	public VideoProcessorPaletteUse(Job job, String paletteFile) {
		super(job);
		this.paletteFile = paletteFile;
	}

	@Override
	public VideoProcessor newForRetry() {
		return new VideoProcessorPaletteUse(job, paletteFile);
	}

	@Override
	protected QpVideoFramesWriteWriter createWriter(OrderedQueue inQueue, Size outSize) {
		return new QpVideoFramesWriteWriterPaletteUse(inQueue, job, paletteFile, outSize, false);
	}

	/** The bounced GIF keeps the palette */
	@Override
	protected void makeBounce() {
		// The bounce is made with the same palette, so both halves use the same colours.
		new VideoBounceMaker().makeBounce(job, paletteFile);
	}
}
