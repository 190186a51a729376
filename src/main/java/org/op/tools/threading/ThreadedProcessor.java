package org.op.tools.threading;

/**
 * Base of processors that handle data items on the named pool of {@link NpThreadPool}.
 */
public abstract class ThreadedProcessor {

	/** Processes one item; false if it failed. */
	protected abstract boolean doProcess(Object data);

	protected String getThreadPoolName() {
		return getClass().getName();
	}

	protected int getThreadPoolSize() {
		return 1;
	}

	public void reset() {
	}
}
