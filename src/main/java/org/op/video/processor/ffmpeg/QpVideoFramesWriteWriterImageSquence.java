/*
 * Writes each decoded frame as a separate image through every output pipe's codec, with no ffmpeg
 * process involved. process repeats a frame as many times as its output multiply count, and each
 * copy gets the next value of framesCntTotal as its frame number. The Mat is released after all
 * copies are written.
 */
package org.op.video.processor.ffmpeg;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodecVideoAsFrames;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class QpVideoFramesWriteWriterImageSquence extends QpVideoFramesWriteWriter {

	private final boolean		involvesMerging;

	public QpVideoFramesWriteWriterImageSquence(OrderedQueue elementQueue, Job job, Size outputSize, boolean involvesMerging) {
		super(elementQueue, job, outputSize, involvesMerging);
		this.involvesMerging = involvesMerging;
	}

	@Override
	protected int getNrOfThreads() {
		// With a single thread, framesCntTotal is read and incremented by one caller only.
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}

	@Override
	protected void initFfmpeg() {
	}

	@Override
	protected Throwable process(QueueElement qelem) {
		try {
			Image2Process image2process = (Image2Process) qelem;

			// A count of 0 writes nothing for this frame. A count of 2 writes it twice, under two
			// consecutive frame numbers.
			for (int i = 0; i < image2process.getOutputMultiplyCount(); i++) {
				for (OutPipe pipe : this.outPipes) {
					OutputCodecVideoAsFrames o = (OutputCodecVideoAsFrames) pipe.codec;
					o.write(image2process.getJob(), image2process.getMat(), this.involvesMerging, this.framesCntTotal);
				}
				this.framesCntTotal++;
			}
			CvTools.release(image2process.getMat());
		} catch (Exception e) {
			JavaApplication.log(e);
			return e;
		}
		return null;
	}

}
