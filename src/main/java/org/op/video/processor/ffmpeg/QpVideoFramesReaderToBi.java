package org.op.video.processor.ffmpeg;

import java.awt.image.BufferedImage;

import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Image2ProcessBi;

/**
 * Reads frames as BufferedImages and leaves the conversion to Mat to
 * {@link QpVideoFramesConverterBiToMat}, which runs on its own thread.
 */
public class QpVideoFramesReaderToBi extends QpVideoFramesReaderBase {

	protected QpVideoFramesReaderToBi(Job job, String[] paramsIn, String[] paramsOut, String id, int manualSeekFrame) throws Exception {
		super(job, paramsIn, paramsOut, id, manualSeekFrame);
	}

	@Override
	protected Image2Process processBufferedImageFromFfmpeg(BufferedImage bi, CutSection cs, int startFrame) {
		int frameIndexInJob = framesCountInSection + startFrame + this.manualSeekFrame;
		return new Image2ProcessBi(framesCountOverall, frameIndexInJob, bi, getJob(cs), cs);
	}

}
