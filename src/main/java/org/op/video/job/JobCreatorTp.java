/*
 * Deprecated threaded processor that turns each submitted item into a Job through
 * JobFactory.getJob with no persistor. Successful jobs are appended to a list and creation
 * failures are logged; it reports a thread pool size of one.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadedProcessor;

@Deprecated
public class JobCreatorTp extends ThreadedProcessor
{
	@Override
	protected boolean doProcess(Object data)
	{
		// String.valueOf turns a null item into the text "null".
		String fileName = String.valueOf(data);
		try
		{
			Job job = JobFactory.getJob(fileName);
			this.readJobs.add(job);

			return true;
		}
		catch(JobCreateException e)
		{
			JavaApplication.log(e);
			// Only JobCreateException is handled; any other exception passes to the caller.
			return false;
		}
	}

	public List<Job> getReadJobs()
	{
		return this.readJobs;
	}

	@Override
	protected String getThreadPoolName()
	{
		return this.getClass().getName();
	}

	@Override
	protected int getThreadPoolSize()
	{
		return 1; 
	}

	@Override
	public void reset()
	{
		super.reset();
		// Clears the collected jobs along with the base processor's state.
		this.readJobs.clear();
	}

	private List<Job> readJobs = new ArrayList<Job>();
}
