/*
 * Re-encodes a video on a background thread to a given size as H.264 in yuv420p, with no audio and
 * a 1000k bitrate, into a temp mp4. The callback gets the file's path only if ffmpeg exits within
 * two minutes and the file is larger than 10 bytes; otherwise the file is deleted. A static field
 * holds the latest executor, so starting a new downsize first ends the previous one.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Deprecated
 */

@Deprecated
public class VideoDownsizer {

	/**
	 * The latest downsize's executor, shared by all instances, so a new downsize ends whichever
	 * ffmpeg process is still running.
	 */
	private static FfMpegExecutor	executor		= null;

	public VideoDownsizer() {
	}

	/**
	 * Returns at once. The callback runs on the worker thread, and never on a timeout, an
	 * exception or a tiny output.
	 */
	public void beginDownsizeVideo(final String videoPath, final int width, final int height, final Delegs.StringObserver callback) {
		ThreadTools.runInThread(new Runnable() {

			@Override
			public void run() {

				// This call's own executor: it waits on and ends only its own process.
				FfMpegExecutor executor = null;
				try {
					// Ends a still-running earlier downsize before this run replaces the static
					// reference.
					destroyExecutor(VideoDownsizer.executor);
					executor = VideoDownsizer.executor = FfMpegExecutor.create();
					executor.addArgument("-i");
					executor.addArgument(videoPath);
					executor.addArgument("-s");
					executor.addArgument(StringTools.toSizeString(width, height));
					executor.addArgument("-c:v");
					executor.addArgument("libx264");
					executor.addArgument("-pix_fmt");
					executor.addArgument("yuv420p");
					executor.addArgument("-an");
					executor.addArgument("-b:v");
					executor.addArgument("1000k");

					File outputVideoFile = FileTools.createTempFile(JavaApplication.getApp().getAppFolderName(), "mp4");
					// Removing the temp file means the later exists and size checks reflect only
					// this run's output.
					if (outputVideoFile.exists()) {
						outputVideoFile.delete();
					}

					executor.addArgument(outputVideoFile.getAbsolutePath());
					executor.execute(true, "DOWNSIZE");

					// wait at most 2 minutes for ffmpeg to finish
					if (executor.waitFor(2, TimeUnit.MINUTES)) {
						// 10 bytes or less counts as a failed encode.
						if (outputVideoFile.exists() && outputVideoFile.length() > 10) {
							callback.invoke(outputVideoFile.getAbsolutePath());
						} else {
							outputVideoFile.delete();
						}
					} else {
						outputVideoFile.delete();
					}
				} catch (Exception e) {
					JavaApplication.log(e);
				} finally {
					// Ends only this call's process, which by now has exited or timed out.
					destroyExecutor(executor);
				}
			}
		});
	}

	/**
	 * Uses the forced destroy, with its 120 s timeout. Errors are logged, not thrown, so cleanup
	 * never fails the caller.
	 */
	private static void destroyExecutor(FfMpegExecutor executor) {
		try {
			if (executor != null) {
				executor.destroy(true);
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}
}
