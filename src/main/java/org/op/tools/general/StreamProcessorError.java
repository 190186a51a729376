package org.op.tools.general;

import java.io.InputStream;

/**
 * Consumes a process stream (e.g. stderr) on its own daemon thread, so the process never blocks
 * on a full pipe.
 */
public abstract class StreamProcessorError {

	protected final InputStream is;
	protected final String processId;

	public StreamProcessorError(InputStream is, String processId) {
		this.is = is;
		this.processId = processId;
	}

	/** Reads the stream until it ends. */
	protected abstract void process();

	protected void stopReading() {
	}

	/** Runs process() on a new daemon thread. */
	public void start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				process();
			}
		}, "StreamProcessorError " + processId);
		t.setDaemon(true);
		t.start();
	}
}
