package org.op.video.job;

/**
 * Stores a job's settings and restores them when the same file is imported again.
 */
public interface IJobPersistor
{
	/**
	 * Called by the job's polling thread (holding the job lock) after a change.
	 */
	public void saveSettings(Job job, boolean undoingOrRedoing);

	/**
	 * @return true if stored settings were found and applied to the job
	 */
	public boolean loadSettings(Job job);
}
