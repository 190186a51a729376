/*
 * GIF pass 1: runs the VideoProcessor pipeline with a writer that writes the palette of the
 * filtered frames into paletteFile instead of a video. Success is judged on that one file alone,
 * and no post-steps run.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriterPaletteGen;
import org.opencv.core.Size;

/**
 * GIF pass 1: writes the palette of the filtered frames into the palette file.
 */
public class VideoProcessorPaletteGen extends VideoProcessor {

	private final String paletteFile;

	public VideoProcessorPaletteGen(Job job, String paletteFile) {
		super(job);
		this.paletteFile = paletteFile;
	}

	@Override
	public VideoProcessor newForRetry() {
		// A retry keeps the same palette path.
		return new VideoProcessorPaletteGen(job, paletteFile);
	}

	@Override
	protected QpVideoFramesWriteWriter createWriter(OrderedQueue inQueue, Size outSize) {
		return new QpVideoFramesWriteWriterPaletteGen(inQueue, job, paletteFile, outSize, false);
	}

	@Override
	protected List<String> getFilesWritten() {
		List<String> ret = new ArrayList<>();
		// Only the palette must exist and be non-empty; the job's written output files are not
		// checked here.
		ret.add(paletteFile);
		return ret;
	}

	/** The palette is no export: no post-steps */
	@Override
	protected void runPostSteps() {
	}
}
