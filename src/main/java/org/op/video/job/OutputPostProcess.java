package org.op.video.job;

/**
 * Hook run after an export, see OutputSettings.postProcess().
 */
public interface OutputPostProcess
{
	public void run();
}
