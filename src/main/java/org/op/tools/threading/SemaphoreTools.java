package org.op.tools.threading;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Semaphore acquiring that gives up when the thread is interrupted or after terminate().
 */
public class SemaphoreTools {

	private static volatile boolean terminated = false;

	/** Acquires one permit; false if interrupted or terminated. */
	public static boolean acquire(Semaphore sema) {
		return acquire(sema, 1);
	}

	/** Acquires the permits; false if interrupted or terminated. */
	public static boolean acquire(Semaphore sema, int permits) {
		try {
			while (!terminated) {
				if (sema.tryAcquire(permits, 100, TimeUnit.MILLISECONDS)) {
					return true;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/** Lets every waiting and later acquire return false (used when the app halts). */
	public static void terminate() {
		terminated = true;
	}
}
