/*
 * Reads a job's video through ffmpeg, converts frames to grayscale and passes them through a chain
 * of frame analyzers, each of which puts its results into the job when it finishes. The
 * constructor adds three analyzers from FrameAnalyzers and forwards any pipeline cancel cause to
 * the progress observers. process builds the chain (reader, pre-analyzers, gray converter,
 * analyzers), starts the pipeline and blocks until every analyzer has finished, using a semaphore
 * with one permit per analyzer.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.job.JobProgress;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderToMat;
import org.op.video.processor.image.QpFormatConverter;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class VideoAnalyzer {

	public final ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<Delegs.VoidObserver>();

	public final ArrayList<JobProgress.JobProgressObserver> observersProgress = new ArrayList<JobProgress.JobProgressObserver>();

	/**
	 * Holds one permit per analyzer during process. All permits are taken before the pipeline
	 * starts, and each analyzer returns one when it finishes.
	 */
	protected Semaphore sema = null;
	protected int semaCount = 0;
	
	final Job job;
	
	private List<FrameAnalyzer> preAnalyzers = new ArrayList<FrameAnalyzer>();
	private List<FrameAnalyzer> analyzers = new ArrayList<FrameAnalyzer>();
	
	public static final int DOWNSIZE_WIDTH = 640; // input video wider than this is downscaled
	
	private PipelineProcessor pipeline = new PipelineProcessor();
	
	public VideoAnalyzer(Job job) {
		this.job = job;
		
		FrameAnalyzers fa = new FrameAnalyzers(this.job);
		analyzers.add(fa.getHistorgram());
		analyzers.add(fa.getBgFgSegmnenter());
		analyzers.add(fa.getTransform());
		
		pipeline.observersCancelCause.add(new Delegs.ExceptionObserver() {
			@Override
			public void invoke(Exception e) {
				// The file name is put in front of the stack trace, so the reported error shows
				// which video failed.
				Exception finalEx = new Exception(VideoAnalyzer.this.job.getFileName()+"\n\n"+StringTools.toStringWithStackTrace(e));
				notifyProgress(new JobProgress(finalEx));
			}
		});
	}
	
	public void cancel() {
		pipeline.cancel();
	}
	
	public void process() {
		if (this.preAnalyzers.size()==0 && analyzers.size()==0) {
			return; // nothing to do
		}
		
		List<FrameAnalyzer> allAnalyzers = new ArrayList<FrameAnalyzer>();
		allAnalyzers.addAll(this.preAnalyzers);
		allAnalyzers.addAll(analyzers);
		
		semaCount = allAnalyzers.size();
		sema = new Semaphore(semaCount);
		
		try {
				Size origSize = this.job.getOriginalSize();
				String[] downSize = {};
				if (origSize.width > DOWNSIZE_WIDTH) {
					// Keeps the aspect ratio: a 1920x1080 source gives 640/1920*1080 = 360, so
					// ffmpeg is asked for 640x360.
					int newHeight = (int)(DOWNSIZE_WIDTH / origSize.width * origSize.height);
					downSize = new String[] { "-s", StringTools.toSizeString(DOWNSIZE_WIDTH, newHeight) };
				}
				String[] options = new String[downSize.length+2];
				for (int i=0; i<downSize.length; i++) {
					options[i] = downSize[i];
				}
				// showinfo makes ffmpeg report per-frame info, which the reader passes to the
				// observer below as a frame number and timestamp.
				options[downSize.length] = "-filter:v";
				options[downSize.length+1] = "showinfo";
				QpVideoFramesReaderToMat readImage = (QpVideoFramesReaderToMat) QpVideoFramesReaderBase.getReader(job, null, options, "analyze", QpVideoFramesReaderToMat.class, 0);
				// A fresh map, so timestamps from an earlier analysis of this job are not mixed
				// in.
				this.job.getAnalysisData().setFrameNumberTimestamps(new HashMap<Integer, Double>());
				readImage.setShowInfoObserver(new Delegs.IntDoubleObserver() { @Override public void invoke(int frameId, double ts) {
					VideoAnalyzer.this.job.getAnalysisData().setFrameNumberTimestamp(frameId, ts);
				} });
				
				chainAnalyzers(this.preAnalyzers, readImage, false);
				// The gray converter reads from the end of the pre-analyzer chain, or straight
				// from the reader when there are no pre-analyzers.
				QueueProcessor lastQueueProcessor = (preAnalyzers == null || preAnalyzers.size()==0)
						? readImage 
						: preAnalyzers.get(preAnalyzers.size()-1);
				QpFormatConverter cvtFormat = new QpFormatConverter(lastQueueProcessor.getOutQueue(), Imgproc.COLOR_BGR2GRAY);
				chainAnalyzers(analyzers, cvtFormat, true);
				
				

				boolean cancelled = false;
				for (FrameAnalyzer a: allAnalyzers) {
					cancelled = cancelled || a.isCancelled();
				}
				for (FrameAnalyzer a: allAnalyzers) {
					// Registered before the pipeline starts, so no finish is missed. Results go
					// into the job before the permit is returned, so they are in place once
					// process stops waiting.
					a.observersFinished.add(new Delegs.VoidObserver() { @Override public void invoke() {
						a.putResults(job);
						sema.release();
					}});
				}
				
				// Takes all permits now, so the wait after begin blocks until each analyzer has
				// released its one.
				SemaphoreTools.acquire(sema, allAnalyzers.size());
		
				// The pipeline gets its processors in data-flow order.
				List<QueueProcessor> queueProcessors = new ArrayList<QueueProcessor>();
				queueProcessors.add(readImage);
				queueProcessors.addAll(this.preAnalyzers);
				queueProcessors.add(cvtFormat);
				queueProcessors.addAll(analyzers);
				
				pipeline.setProcessors(queueProcessors);
				pipeline.begin();
		} catch (Exception e) {
			// A failed start goes to the progress observers like the cause of a cancel. Analyzers
			// that never began return no permits, so nothing is waited for.
			pipeline.cancel(e);
			return;
		}
		// wait until all analyzers have finished
		SemaphoreTools.acquire(sema, semaCount);
		// Returns the permits, so the semaphore is full again after the wait.
		sema.release(semaCount);
	}
	
	/** connects the analyzers one after another, starting at the output of the given processor */
	private void chainAnalyzers(List<FrameAnalyzer> analyzers, QueueProcessor source, boolean setProgressObs) {
		// Each analyzer reads the previous one's output queue and passes frames on. With
		// setProgressObs, the last one stops passing frames on and reports progress instead.
		if (analyzers.size() > 0) {
			analyzers.get(0).setInQueue(source.getOutQueue());
			analyzers.get(0).setAddToOut(true);
			for (int i=1; i<analyzers.size(); i++) {
				analyzers.get(i).setInQueue(analyzers.get(i-1).getOutQueue());
				analyzers.get(i).setAddToOut(true);
			}
			if (setProgressObs) {
				FrameAnalyzer lastAna = analyzers.get(analyzers.size()-1);
				lastAna.setAddToOut(false);
				lastAna.observersProgress.add(new Delegs.IntObserver() {
					@Override public void invoke(int frames) {
						// Progress is the share of the job's frame count: 150 of 600 frames gives
						// 0.25.
						float percent = ((float)frames)/VideoAnalyzer.this.job.getFramesCount();
						notifyProgress(new JobProgress(JavaApplication.getLabel("canalyze"), frames, percent, true));
					}
				});
			}
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////
	// observers
	
	private void notifyProgress(JobProgress effPr) {
		for (JobProgress.JobProgressObserver listen: observersProgress) {
			listen.invoke(effPr);
		}
	}

}
