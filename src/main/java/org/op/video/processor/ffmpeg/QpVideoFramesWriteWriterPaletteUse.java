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
	protected void appendPaletteUsage(FfMpegExecutor executor, String fps, List<CutSection> cutSections, int streamstart) {
		String filter;

		executor.addArgument("-lavfi");
		// Input indexes start at streamstart and are shifted by the number of cut sections.
		// Example: 2 sections and streamstart 1 give "[3:v] fps= ..." and the palette "[4:v]".
		filter = "[" + (cutSections.size() + streamstart) + ":v] fps= " + fps + "[x]; [x][" + (cutSections.size() + streamstart + 1) + ":v] paletteuse";
		executor.addArgument(filter);
	}

	public QpVideoFramesWriteWriterPaletteUse(OrderedQueue elementQueue, Job job, String paletteFile, Size outputSize, boolean involvesMerging) {
		super(elementQueue, job, outputSize, involvesMerging);
		this.paletteFile = paletteFile;
	}
}
