/*
 * A frames writer whose output arguments make ffmpeg run the palettegen filter and write the
 * palette to paletteFile.
 */
package org.op.video.processor.ffmpeg;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.opencv.core.Size;

public class QpVideoFramesWriteWriterPaletteGen extends QpVideoFramesWriteWriter {

	private String paletteFile;

	public QpVideoFramesWriteWriterPaletteGen(OrderedQueue elementQueue, Job job, String paletteFile, Size outputSize, boolean involvesMerging) {
		super(elementQueue, job, outputSize, involvesMerging);
		this.paletteFile = paletteFile;
	}

	@Override
	protected void appendOutputfile(OutPipe outPipe, OutputSettings outputSettings) {
		// The arguments are "-vf palettegen" followed by the palette file path, which ffmpeg takes
		// as the output.
		outPipe.executor.addArgument("-vf");
		outPipe.executor.addArgument("palettegen");
		outPipe.executor.addArgument(this.paletteFile);
	}

}
