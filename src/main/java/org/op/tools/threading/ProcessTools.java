package org.op.tools.threading;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.JavaApplication;

/**
 * Starts child processes and keeps track of them, so they can be ended safely or all at once.
 */
public class ProcessTools {

	private static final List<Process> processes = new CopyOnWriteArrayList<>();

	/** Starts the process and tracks it until it is terminated. */
	public static Process start(ProcessBuilder builder) throws IOException {
		Process p = builder.start();
		processes.add(p);
		return p;
	}

	/**
	 * Closes the child's stdin (so a tool reading it sees the end), waits up to timeoutMs for it to
	 * exit, then kills it, and closes its other streams. Every argument may be null.
	 */
	public static void terminateSafely(InputStream in, OutputStream out, InputStream err, Process p, int timeoutMs) {
		close(out);
		if (p != null) {
			try {
				if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
					JavaApplication.log("Process did not end within " + timeoutMs + " ms, killing it");
					kill(p);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				kill(p);
			}
			processes.remove(p);
		}
		close(in);
		close(err);
	}

	/** Kills every tracked child process. */
	public static void terminateForcibly() {
		for (Process p : processes) {
			kill(p);
		}
		processes.clear();
	}

	private static void kill(Process p) {
		p.descendants().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				JavaApplication.log(e);
			}
		}
	}
}
