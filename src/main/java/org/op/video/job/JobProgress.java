package org.op.video.job;

/**
 * Progress of analysing or processing a job, or the exception that ended it.
 */
public class JobProgress
{
	public interface JobProgressObserver
	{
		public void invoke(JobProgress progress);
	}

	private final String label;
	private final int frames;
	private final float progress;
	private final Exception exception;

	public JobProgress(Exception exception)
	{
		this(null, 0, 0, false, exception);
	}

	/**
	 * @param frames frames done so far
	 * @param progress fraction done, 0..1
	 * @param analysis whether this is the analysis pass (not the export)
	 */
	public JobProgress(String label, int frames, float progress, boolean analysis)
	{
		this(label, frames, progress, analysis, null);
	}

	private JobProgress(String label, int frames, float progress, boolean analysis, Exception exception)
	{
		this.label = label;
		this.frames = frames;
		this.progress = progress;
		this.exception = exception;
	}

	/** Null unless processing failed */
	public Exception getException()
	{
		return exception;
	}

	public int getFrames()
	{
		return frames;
	}

	public String getLabel()
	{
		return label;
	}

	public float getProgress()
	{
		return progress;
	}
}
