package org.op.video.processor;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * A frame as the job's filters make it, for display.
 */
public class Preview {

	/**
	 * Runs the job's filters on a copy of the frame and fits the result into maxWidth x
	 * maxHeight. The frame may come from another job (e.g. a preset applied to a clone): the
	 * filters then see it as a frame of the given job.
	 */
	public Mat getPreview(Job job, Image2Process i2p, int maxWidth, int maxHeight) {
		Image2Process frame = new Image2Process(i2p.getIndex(), i2p.getFrameIndex(), CvTools.clone(i2p.getMat()), job,
				job == i2p.getJob() ? i2p.getCutSection() : null);
		frame.getMeta().putAll(i2p.getMeta());
		new QpImageFilterer(null, 1, job.getFilters(true)).filter(frame);

		Mat filtered = frame.getMat();
		Size size = CvTools.fitIn(filtered.width(), filtered.height(), maxWidth, maxHeight);
		Mat ret = CvTools.resize(filtered, size);
		CvTools.release(filtered);
		return ret;
	}
}
