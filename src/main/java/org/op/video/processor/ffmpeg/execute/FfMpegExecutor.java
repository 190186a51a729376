/*
 * The ffmpeg executor. Every instance made through create is recorded in a static list, so that
 * destroyAll can end them all.
 */
package org.op.video.processor.ffmpeg.execute;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.threading.SemaphoreTools;

public class FfMpegExecutor extends FfBaseExecutor {

	/**
	 * createSema keeps creation and destroyAll from interleaving. The instance is still made and
	 * returned if the permit is not acquired.
	 */
	public static FfMpegExecutor create() {
		boolean acquired = false;
		try {
			acquired = SemaphoreTools.acquire(createSema);
			FfMpegExecutor instance = new FfMpegExecutor();
			created.add(instance);
			return instance;
		} finally {
			if (acquired) {
				createSema.release();
			}
		}
	}
	
	public static void destroyAll() {
		boolean acquired = false;
		try {
			acquired = SemaphoreTools.acquire(createSema);
			for(FfMpegExecutor f:created) {
				// Uses the non-forced destroy, with its 5 s timeout. Errors are swallowed, so one
				// failure does not stop the rest.
				try {f.destroy(false);} catch (Exception e) {}
			}
			created.clear();
		} finally {
			if (acquired) {
				createSema.release();
			}
		}
	}
	
	protected static final List<FfMpegExecutor> created = new CopyOnWriteArrayList<FfMpegExecutor>();

	/**
	 * The executable path is resolved once, at construction.
	 */
	public FfMpegExecutor() {
		this.ffExecutablePath = getFfMpegExecutablePath();
	}

	@Override
	protected String getExecutableNameMac() {
		return "ffmpeg";
	}

	@Override
	protected String getExecutableNameWin() {
		return "ffmpeg.exe";
	}

}
