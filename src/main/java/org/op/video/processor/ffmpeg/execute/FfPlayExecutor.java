/*
 * The ffplay counterpart of FfMpegExecutor, with its own instance list for destroyAll. Its path
 * goes through the shared lookup, which uses this class's names, ffplay or ffplay.exe. When the
 * result is an existing file, the path is rebuilt from that file's folder and the ffplay name for
 * the OS.
 */
package org.op.video.processor.ffmpeg.execute;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.application.OsTools;
import org.op.tools.files.Path;
import org.op.tools.threading.SemaphoreTools;

public class FfPlayExecutor extends FfBaseExecutor {

	public static FfPlayExecutor create() {
		boolean acquired = false;
		try {
			acquired = SemaphoreTools.acquire(createSema);
			FfPlayExecutor instance = new FfPlayExecutor();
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
			for(FfPlayExecutor f:created) {
				try {f.destroy(false);} catch (Exception e) {}
			}
			created.clear();
		} finally {
			if (acquired) {
				createSema.release();
			}
		}
	}
	
	/**
	 * Separate from FfMpegExecutor's list, so each destroyAll ends only its own kind of executor;
	 * both share createSema.
	 */
	protected static final List<FfPlayExecutor> created = new CopyOnWriteArrayList<FfPlayExecutor>();

	public FfPlayExecutor() {
		this.ffExecutablePath = getFfMpegExecutablePath();

		File f = new File(this.ffExecutablePath);
		// A path that does not exist is kept exactly as resolved.
		if(f.exists() && f.isFile()) {
			if (OsTools.isOsWindows()) {
				this.ffExecutablePath = Path.combine(f.getParent(), getExecutableNameWin());
			} else if (OsTools.isOsMac()) {
				this.ffExecutablePath = Path.combine(f.getParent(), getExecutableNameMac());
			}
		}
	}

	@Override
	protected String getExecutableNameMac() {
		return "ffplay";
	}

	@Override
	protected String getExecutableNameWin() {
		return "ffplay.exe";
	}
}
