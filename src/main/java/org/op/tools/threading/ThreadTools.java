package org.op.tools.threading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sleeping, timed execution and helper threads. Threads made here are tracked until they end, so
 * terminate() can interrupt them.
 */
public class ThreadTools {

	/** Default polling interval of {@link #sleep()} in ms. */
	public static final long DEFAULT_SLEEP_MS = 15;

	private static final List<Thread> threads = new CopyOnWriteArrayList<>();

	/** Sleeps the default polling interval; false if interrupted. */
	public static boolean sleep() {
		return sleep(DEFAULT_SLEEP_MS);
	}

	/** Sleeps ms milliseconds; false if interrupted (the interrupt flag is kept). */
	public static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static void executeTimeout(Runnable runnable, long timeoutMs) throws TimeoutException, InterruptedException, ExecutionException {
		executeTimeout(runnable, timeoutMs, "ThreadTools.executeTimeout");
	}

	/**
	 * Runs the runnable on a daemon thread named name and waits up to timeoutMs for it. On timeout the
	 * thread is interrupted and a TimeoutException thrown; an exception of the runnable comes as
	 * ExecutionException.
	 */
	public static void executeTimeout(Runnable runnable, long timeoutMs, String name) throws TimeoutException, InterruptedException, ExecutionException {
		FutureTask<Void> task = new FutureTask<>(runnable, null);
		Thread t = getThread(task, name);
		t.setDaemon(true);
		t.start();
		try {
			task.get(timeoutMs, TimeUnit.MILLISECONDS);
		} finally {
			task.cancel(true);
		}
	}

	/** Returns a new, not yet started thread running the runnable. */
	public static Thread getThread(Runnable runnable) {
		return getThread(runnable, "ThreadTools.thread");
	}

	private static Thread getThread(final Runnable runnable, String name) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					threads.remove(Thread.currentThread());
				}
			}
		}, name);
		threads.add(t);
		return t;
	}

	/** Runs the runnable on a new daemon thread. */
	public static void runInThread(Runnable runnable) {
		Thread t = getThread(runnable);
		t.setDaemon(true);
		t.start();
	}

	/** Interrupts every thread made here that still runs. */
	public static void terminate() {
		for (Thread t : threads) {
			t.interrupt();
		}
		threads.clear();
	}
}
