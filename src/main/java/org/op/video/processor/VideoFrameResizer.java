package org.op.video.processor;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Scales frames to the output size. Stateless, so one instance can serve several threads.
 */
public class VideoFrameResizer {

	/**
	 * @return a Mat of exactly the target size; when a new Mat is made the input is released
	 */
	public Mat resize(Job job, Mat mat, Size target) {
		if (mat.width() == (int) target.width && mat.height() == (int) target.height) {
			return mat;
		}
		Mat resized = CvTools.resize(mat, new Size((int) target.width, (int) target.height));
		CvTools.release(mat);
		return resized;
	}
}
