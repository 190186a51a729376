package org.op.video.job;

/**
 * A file could not be turned into a job.
 */
public class JobCreateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JobCreateException(String message)
	{
		super(message);
	}
}
