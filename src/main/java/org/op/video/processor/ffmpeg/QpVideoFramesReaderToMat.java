/*
 * Reader variant whose frames leave as OpenCV Mats. Each decoded BufferedImage is converted and
 * checked, then given the cached crop size, optionally a clone of the unprocessed frame, and an
 * output multiplier. The result is wrapped with its overall index and its frame index in the job.
 */
package org.op.video.processor.ffmpeg;

import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.op.tools.general.RandomError;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class QpVideoFramesReaderToMat extends QpVideoFramesReaderBase {

	protected QpVideoFramesReaderToMat(Job job, String[] paramsIn, String[] paramsOut, String id, int manualSeekFrame) throws Exception {
		super(job, paramsIn, paramsOut, id, manualSeekFrame);
	}

	@Override
	protected Image2Process processBufferedImageFromFfmpeg(BufferedImage bi, CutSection cs, int startFrame) {

		Mat mat = CvTools.getMat(bi);
		bi.flush();

		mat = RandomError.makeNull(mat, 0);

		if (isOkOrCancel(mat)) {

			calcCropSize(getJob(cs), mat);
			// The 10th frame of a section (count 9) starting at frame 300 with a manual seek of 0
			// gets job frame index 309.
			int frameIndexInJob = framesCountInSection + startFrame +  this.manualSeekFrame;

			Image2Process result = new Image2Process(framesCountOverall, frameIndexInJob, mat, getJob(cs), cs);

			result.setMeta("cropsize", cropSize);

			//here we will check if someone wants the original frame
			if (saveOriginalFrameToI2pMeta && result.getMat() != null) {
			    Mat origFrame = CvTools.clone(result.getMat());
			    result.setMeta("originalframe", origFrame);
			}
			
			frameMultiplier.calcOutputMultiplier(result);

			return result;
		} else {
			// A null result makes the base read loop return an error; isOkOrCancel has already
			// cancelled the pipeline.
			return null;
		}

	}

}
