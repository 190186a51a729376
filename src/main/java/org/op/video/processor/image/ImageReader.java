package org.op.video.processor.image;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Reads still images into {@link Image2Process} elements.
 */
public class ImageReader {

	/**
	 * The size all frames of a job are brought to (FilterBorderCrop pads or crops to it), taken
	 * from the first frame.
	 */
	public static Size getCropSize(Job job, Mat firstFrame) {
		return new Size(firstFrame.width(), firstFrame.height());
	}

	/** Reads the job's image file; the Mat is empty or null if it cannot be read */
	public Image2Process read(Job job) {
		return createI2p(job, CvTools.readImage(job.getFileName()));
	}

	/** Wraps a Mat of the job as frame 0 */
	public Image2Process createI2p(Job job, Mat mat) {
		Image2Process i2p = new Image2Process(0, 0, mat, job);
		if (!CvTools.isEmpty(mat)) {
			i2p.setMeta("cropsize", getCropSize(job, mat));
		}
		return i2p;
	}
}
