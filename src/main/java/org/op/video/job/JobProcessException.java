package org.op.video.job;

/**
 * Processing of a job failed, e.g. ffmpeg reported an error while writing.
 */
public class JobProcessException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JobProcessException(String message)
	{
		super(message);
	}
}
