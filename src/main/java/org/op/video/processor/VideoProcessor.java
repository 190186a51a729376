/*
 * Exports a video job by chaining queue stages, each reading the previous stage's out queue:
 * ffmpeg reader, BufferedImage-to-Mat converter, filterer, the job's queue filters, write
 * converter and writer. The calling thread starts the PipelineProcessor and blocks on a latch
 * until the writer reports finished. Failures reach it through the pipeline's cancel-cause
 * observer, and cancel() coordinates with start-up through the object's lock. After the writer
 * finishes, the expected files are checked and exports get the post-steps. Subclasses swap the
 * writer, the files to check and the post-steps.
 */
package org.op.video.processor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.converting.VideoBounceMaker;
import org.op.video.converting.VideoLoopMaker;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterWatermarkBetaDemo;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobPerformance;
import org.op.video.job.JobProgress;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.ffmpeg.QpVideoFramesConverterBiToMat;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderToBi;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteConverter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriterImageSquence;
import org.op.video.processor.image.QpFilterQueueBuilder;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Size;

/**
 * Exports a video job: reads the enabled cut sections through ffmpeg, filters the frames and
 * writes them with the job's output codec, then runs the post-steps the output settings ask for.
 */
public class VideoProcessor {

	/**
	 * Copy-on-write because these lists are iterated inside the writer's callbacks while observers
	 * may still be added from elsewhere; iteration then needs no lock and never sees a concurrent
	 * change.
	 */
	public final List<JobProgress.JobProgressObserver> observersProgress = new CopyOnWriteArrayList<>();
	public final List<JobPerformance.JobPerformanceObserver> observersPerformance = new CopyOnWriteArrayList<>();

	protected final Job job;
	private final PipelineProcessor pipeline = new PipelineProcessor();
	/**
	 * Counted down once by the writer's finished observer. A latch cannot be reset, so a processor
	 * runs only once, and a retry needs a fresh instance from newForRetry.
	 */
	private final CountDownLatch writerFinished = new CountDownLatch(1);
	/**
	 * Written by the pipeline's cancel-cause observer on a pipeline thread and read by the thread
	 * blocked in write().
	 */
	private volatile Exception failure = null;
	private boolean cancelled = false;

	public VideoProcessor(Job job) {
		this.job = job;
	}

	/**
	 * The filters for an export: the job's filters, plus the trial watermark while the program has
	 * no valid licence or is a beta.
	 */
	public static List<FilterBase> getExportFilters(Job job, List<FilterBase> filters) {
		// Copies the list so that adding the watermark filter leaves the caller's list unchanged.
		List<FilterBase> ret = new ArrayList<>(filters);
		if (JavaApplication.getApp().getLicenseLevel() == 0 || JavaApplication.getApp().isBetaVersion()) {
			ret.add(new FilterWatermarkBetaDemo(job.getJobParts().getWatermark()));
		}
		return ret;
	}

	/** A new processor of the same kind for the same job, to retry a failed run */
	public VideoProcessor newForRetry() {
		return new VideoProcessor(job);
	}

	/** Stops a running export; process() then returns an exception. */
	public void cancel() {
		// The flag is set under the same lock write() holds around begin(). Either write() sees
		// the flag and never starts the pipeline, or begin() came first and pipeline.cancel()
		// stops it.
		synchronized (this) {
			cancelled = true;
		}
		pipeline.cancel();
	}

	/**
	 * Writes the job (blocking).
	 * @param export whether this is the user's export, which gets the post-steps (bounce, loop,
	 *            post-process hook)
	 * @return the failure, null on success
	 */
	public Exception process(boolean export) {
		Exception e = write();
		// Post-steps run only after a successful write, so a failed export never bounces, loops or
		// post-processes a partial file.
		if (e == null && export) {
			runPostSteps();
		}
		return e;
	}

	/** The writer for the job's codec */
	protected QpVideoFramesWriteWriter createWriter(OrderedQueue inQueue, Size outSize) {
		if (((OutputCodecVideo) job.getOutputSettings().getOutCodec()).isOutputAsIndividualFrames()) {
			return new QpVideoFramesWriteWriterImageSquence(inQueue, job, outSize, false);
		}
		return new QpVideoFramesWriteWriter(inQueue, job, outSize, false);
	}

	/** The files the writer must have produced */
	protected List<String> getFilesWritten() {
		return new ArrayList<>(job.getOutputSettings().getWrittenOutputFiles().values());
	}

	/** Bounce, loop and the post-process hook, as the output settings ask */
	protected void runPostSteps() {
		OutputSettings out = job.getOutputSettings();
		// Bounce and loop work on a single output file, so individual-frame output skips them; the
		// post-process hook runs in both cases.
		if (!((OutputCodecVideo) out.getOutCodec()).isOutputAsIndividualFrames()) {
			if (out.isBounce()) {
				makeBounce();
			}
			// A loop count of 1 means the video plays once, so there is nothing to loop.
			if (out.getLoopCount() > 1) {
				new VideoLoopMaker().makeLoop(job);
			}
		}
		out.postProcess();
	}

	protected void makeBounce() {
		new VideoBounceMaker().makeBounce(job);
	}

	private Exception write() {
		try {
			OutputSettings out = job.getOutputSettings();
			List<QueueProcessor> stages = new ArrayList<>();

			QpVideoFramesReaderBase reader = QpVideoFramesReaderBase.getReader(job, null, null, "export", QpVideoFramesReaderToBi.class, 0);
			// A null section queue makes the reader take the whole file (see getSectionQueue).
			reader.setInQueue(getSectionQueue());
			stages.add(reader);
			stages.add(new QpVideoFramesConverterBiToMat(reader.getOutQueue(), reader));

			// The processing size, falling back to the original size, only decides how many filter
			// threads the heap allows.
			Size processingSize = job.getOptimumProcessingSize() != null ? job.getOptimumProcessingSize() : job.getOriginalSize();
			int threads = new QpFilterQueueBuilder().getAvailableThreads(processingSize);
			stages.add(new QpImageFilterer(last(stages), threads, getExportFilters(job, job.getFilters(false))));
			// Queue filters are re-pointed and appended in the job's order; each one reads the out
			// queue of the stage added just before it.
			for (QueueProcessor queueFilter : job.getQueueFilters()) {
				queueFilter.setInQueue(last(stages));
				stages.add(queueFilter);
			}
			stages.add(new QpVideoFramesWriteConverter(last(stages), job));

			QpVideoFramesWriteWriter writer = createWriter(last(stages), out.getOutSizeFixedForCodec());
			stages.add(writer);
			// Observers are registered before begin() so no progress or finished event can be
			// missed.
			observeWriter(writer);
			pipeline.observersCancelCause.add(new Delegs.ExceptionObserver() {
				@Override
				public void invoke(Exception e) {
					failure = e;
				}
			});
			pipeline.setProcessors(stages);

			// The check and begin() share the lock with cancel(), so a cancel cannot slip between
			// them.
			synchronized (this) {
				if (cancelled) {
					return new InterruptedException("export cancelled");
				}
				pipeline.begin();
			}
			// Blocks until the writer's finished observer counts down. This happens on success,
			// failure or cancel.
			writerFinished.await();

			// A recorded failure wins over the cancel flag, so the caller sees the real cause.
			if (failure != null) {
				return failure;
			}
			if (cancelled) {
				return new InterruptedException("export cancelled");
			}
			for (String file : getFilesWritten()) {
				// A missing or zero-length file counts as a failure even when the pipeline
				// reported none.
				if (!new File(file).isFile() || new File(file).length() == 0) {
					return new Exception("Output not written: " + file);
				}
			}
			return null;
		} catch (Exception e) {
			JavaApplication.log(e);
			return e;
		}
	}

	private void observeWriter(QpVideoFramesWriteWriter writer) {
		OutputSettings out = job.getOutputSettings();
		// Expected frames is fps × duration / 1000, at least 1 so the division below never divides
		// by zero. Example: 30 fps over 10000 ms gives 300, so 150 written frames report 0.5; the
		// min caps overshoot at 1.
		final double expectedFrames = Math.max(1, out.getEffectiveOutFps() * job.getDurationMs(true, true) / 1000d);
		final String label = JavaApplication.getLabel("cexport");
		writer.observersProgress.add(new Delegs.IntObserver() {
			@Override
			public void invoke(int frames) {
				JobProgress progress = new JobProgress(label, frames, (float) Math.min(1, frames / expectedFrames), false);
				for (JobProgress.JobProgressObserver o : observersProgress) {
					o.invoke(progress);
				}
			}
		});
		writer.observersPerformance.add(new Delegs.ObjectObserver() {
			@Override
			public void invoke(Object i2p) {
				// Each written frame carries the per-stage times the stages added up, which are
				// forwarded as one performance sample.
				JobPerformance performance = new JobPerformance(((Image2Process) i2p).getComputingTimes());
				for (JobPerformance.JobPerformanceObserver o : observersPerformance) {
					o.invoke(performance);
				}
			}
		});
		writer.observersFinished.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				writerFinished.countDown();
			}
		});
	}

	/** One element per enabled cut section, in order; null without cut sections (whole file) */
	private OrderedQueue getSectionQueue() {
		List<CutSection> sections = new ArrayList<>();
		for (CutSection cs : job.getCutSections().getList()) {
			// Disabled sections are skipped, so an element's index is its position among the
			// enabled sections, not in the full list.
			if (cs.isEnabled()) {
				sections.add(cs);
			}
		}
		// No enabled section means the whole file is read, signalled to the reader by null.
		if (sections.isEmpty()) {
			return null;
		}
		OrderedQueue queue = new OrderedQueue();
		for (int i = 0; i < sections.size(); i++) {
			final int index = i;
			final CutSection cs = sections.get(i);
			queue.add(new QueueElement() {
				@Override
				public int getIndex() {
					return index;
				}

				@Override
				public Object getElement() {
					return cs;
				}
			});
		}
		// Marked finished only after all sections are queued, so the reader stops after the last
		// section.
		queue.setFinished();
		return queue;
	}

	private static OrderedQueue last(List<QueueProcessor> stages) {
		// The out queue of the last stage added so far; it must be taken before the next stage is
		// appended.
		return stages.get(stages.size() - 1).getOutQueue();
	}
}
