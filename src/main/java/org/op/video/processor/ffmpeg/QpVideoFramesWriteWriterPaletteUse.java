package org.op.video.processor.ffmpeg;

import java.util.List;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Size;

public class QpVideoFramesWriteWriterPaletteUse extends QpVideoFramesWriteWriter {

	private String paletteFile;

	/**
	 * The palette is added as one more input, so it gets the next input index after the frames.
	 */
	@Override
	protected void appendPaletteInput(FfMpegExecutor executor) {
		executor.addArgument("-i");
		executor.addArgument(this.paletteFile);
	}

	@Override
	protected void appendPaletteUsage(FfMpegExecutor executor, String fps, List<CutSection> cutSections, int addedAudioInputs) {
		String filter;

		executor.addArgument("-lavfi");
		// The frame input comes after the cut-section inputs and the added audio inputs.
		// Example: 2 sections and 1 added audio input give "[3:v] fps= ..." and the palette "[4:v]".
		filter = "[" + (cutSections.size() + addedAudioInputs) + ":v] fps= " + fps + "[x]; [x][" + (cutSections.size() + addedAudioInputs + 1) + ":v] paletteuse";
		executor.addArgument(filter);
	}

	public QpVideoFramesWriteWriterPaletteUse(OrderedQueue elementQueue, Job job, String paletteFile, Size outputSize, boolean involvesMerging) {
		super(elementQueue, job, outputSize, involvesMerging);
		this.paletteFile = paletteFile;
	}
}
