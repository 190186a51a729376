/*
 * A two-threaded pipeline stage that prepares processed frames for output. A frame with a positive
 * output multiply count is resized to the codec-fixed output size, then either encoded to bytes by
 * the codec's frame encoder or kept as the resized Mat. A frame with a count of 0 or less has its
 * Mat released. Every frame is forwarded to the output queue in both cases.
 */
package org.op.video.processor.ffmpeg;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.job.codec.IFrameEncoder;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.Image2Process;
import org.op.video.processor.VideoFrameResizer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class QpVideoFramesWriteConverter extends QueueProcessor {

	private final OutputCodecVideo codec;
	
	// --------- members ---------

	private VideoFrameResizer resizer = new VideoFrameResizer();

	public QpVideoFramesWriteConverter(OrderedQueue outQueue, Job job) {
		super(outQueue);
		this.codec = (OutputCodecVideo) job.getOutputSettings().getOutCodec();
	}

	@Override
	protected int getNrOfThreads() {
		return 2;
	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected void finishProcessing() {

	}

	@Override
	protected Throwable process(QueueElement element) {
		try {

			Image2Process image2process = (Image2Process) element;
			Mat mat = null;

			if (image2process.getOutputMultiplyCount() > 0) {


				mat = image2process.getMat();

				// An empty Mat is replaced by a copy of the error image so that the output still
				// gets a frame at this position.
				if (CvTools.isEmpty(mat)) {
					mat = CvTools.clone(CvTools.IMGPROCERR);
					image2process.setMat(mat);
				}

				Job job = image2process.getJob();

				Size sizeAfterScale = job.getOutputSettings().getOutSizeFixedForCodec();

				mat = resizer.resize(job, mat, sizeAfterScale);

				IFrameEncoder encoder = codec.getFrameEncoder();
				if (encoder != null) {
					// Once encoded, the bytes are kept in the bytebuffer metadata and the resized
					// Mat is released.
					image2process.setMeta("bytebuffer", encoder.getData(mat));
					CvTools.release(mat);

				} else {
					image2process.setMat(mat);
				}

			} else {
				CvTools.release(image2process.getMat());
			}
			addToOutQueue(image2process);
			return null;
		} catch (Exception e) {
			// A cast failure on an element of another type, and any resize or encoding error, is
			// returned rather than thrown.
			return e;
		}

	}

}
