/*
 * Builds a two-stage pipeline: an ffmpeg reader decodes the job's video from a seek offset, at a
 * set frame rate and reduced size, and a thumbnail processor takes the frames. Only one extractor
 * is current at a time, because getExtractor cancels the previous instance's pipeline before
 * creating a new one. Success and failure are reported only through log messages, from observers
 * on the processor and the pipeline.
 */
package org.op.video.processor.ffmpeg;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.ObserverEventWithParams;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.video.job.Job;
import org.op.video.processor.image.QpVideoThumbnailProcessor;

public class VideoThumbnailExtractor {

	/**
	 * Each call cancels any running extraction, so only the latest caller's job proceeds.
	 */
	public static VideoThumbnailExtractor getExtractor() {
		if (instance != null) {
			instance.cancel();
		}
		instance = new VideoThumbnailExtractor();
		return instance;

	}

	private static VideoThumbnailExtractor instance = null;

	private PipelineProcessor		pipeline;

	private VideoThumbnailExtractor() {
		this.pipeline = new PipelineProcessor();
	}

	public void beginExtractThumbnails(Job job) {
		if (!job.isThumbnailVideoRequired()) {
			return;
		}

		try {
			double originalWidth = job.getOriginalSize().width;
			double originalHeight = job.getOriginalSize().height;
			// Example: for 1920x1080, proportions is about 1.778, so a width of 160 would give
			// height 90. An odd result such as 91 is rounded down to 90.
			double proportions = originalWidth / originalHeight;
			int maxW = Job.THUMB_WIDTH_VIDEO_PREVIEW_THUMBS;
			int maxH = 0;
			maxH = (int) (maxW / proportions);
			// round down to an even height
			maxH = (maxH / 2) << 1;

			// The prefix arguments carry the seek. The suffix arguments carry the frame rate and
			// the width-x-height size string.
			String prefixArgs = "-ss";
			String suffixArgs = "-r";
			QpVideoFramesReaderBase reader = QpVideoFramesReaderBase.getReader(job, new String[] { prefixArgs, job.getThumbnailVideoSeek() }, new String[] { suffixArgs, job.getThumbnailVideoFps(), "-s", StringTools.toSizeString(maxW, maxH) }, "thumbnails",
					QpVideoFramesReaderToMat.class, 0);

			QpVideoThumbnailProcessor processor = new QpVideoThumbnailProcessor(reader.getOutQueue(), job);
			processor.observersFinished.add(new ObserverEventWithParams() {
				@Override
				public void event(Object params) {
					JavaApplication.log("Video thumbnail saved.");
				}
			});

			// The cancel cause arrives as params. A null cause is logged only as a failure,
			// without a stack trace.
			this.pipeline.observersCancelCause.add(new ObserverEventWithParams() {
				@Override
				public void event(Object params) {
					JavaApplication.log("Video thumbnail failed.");
					Throwable thr = (Throwable) params;
					if (thr != null) {
						JavaApplication.log(thr);
					}
				}
			});
			List processors = new ArrayList<>();
			processors.add(reader);
			processors.add(processor);
			this.pipeline.setProcessors(processors);
			this.pipeline.begin();

		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	/**
	 * Errors during cancel are logged, not thrown, so getExtractor always goes on to make its new
	 * instance.
	 */
	public void cancel() {
		try {
			this.pipeline.cancel();
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}
}
