package org.op.tools.threading;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named fixed-size thread pools, created on first use and kept per name.
 */
public class NpThreadPool {

	private static final NpThreadPool instance = new NpThreadPool();

	private final Map<String, ExecutorService> executors = new HashMap<>();

	public static NpThreadPool getInstance() {
		return instance;
	}

	/** The pool of that name with daemon threads; threads is used only when it is created. */
	public ExecutorService getExecutor(String name, int threads) {
		return getExecutor(name, threads, true);
	}

	/** The pool of that name; threads and daemon are used only when it is created. */
	public synchronized ExecutorService getExecutor(final String name, int threads, final boolean daemon) {
		ExecutorService result = executors.get(name);
		if (result == null) {
			result = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
				Thread t = new Thread(r, name);
				t.setDaemon(daemon);
				return t;
			});
			executors.put(name, result);
		}
		return result;
	}
}
