package org.op.video.job;

import java.util.HashMap;
import java.util.Map;

/**
 * Computing times of the processing stages (label to milliseconds) for one written frame.
 */
public class JobPerformance
{
	public interface JobPerformanceObserver
	{
		public void invoke(JobPerformance performance);
	}

	private final Map<String, Long> computingTimes;

	public JobPerformance(Map<String, Long> computingTimes)
	{
		this.computingTimes = new HashMap<String, Long>(computingTimes);
	}

	public Map<String, Long> getComputingTimes()
	{
		return computingTimes;
	}
}
