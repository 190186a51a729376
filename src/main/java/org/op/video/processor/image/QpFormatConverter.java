package org.op.video.processor.image;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Pipeline stage converting each frame's colour format, e.g. to grey for the analyzers.
 */
public class QpFormatConverter extends QueueProcessor {

	private final int code;

	/**
	 * @param code an Imgproc.COLOR_* conversion code, e.g. Imgproc.COLOR_BGR2GRAY
	 */
	public QpFormatConverter(OrderedQueue inQueue, int code) {
		super(inQueue);
		this.code = code;
	}

	@Override
	protected Throwable process(QueueElement element) {
		Image2Process i2p = (Image2Process) element;
		Mat mat = i2p.getMat();
		i2p.setMat(CvTools.convertColorMode(mat, code));
		CvTools.release(mat);
		addToOutQueue(i2p);
		return null;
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
}
