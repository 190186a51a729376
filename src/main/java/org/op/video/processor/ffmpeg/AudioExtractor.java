/*
 * Extracts the audio of a media file into a temporary WAV file by running ffmpeg on a pooled
 * background thread. It then passes the output path, or null after an exception, to every
 * registered observer, unless abort was called first. startExtractAudioWav only queues the work;
 * the queued task polls the ffmpeg process every 500 ms until it exits, and its finally block
 * destroys the process whenever one was created.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class AudioExtractor {

	/**
	 * Observers invoked with the WAV path on success or with null after an exception.
	 */
	public final List<Delegs.StringObserver> obsExtractFinished = new ArrayList<Delegs.StringObserver>();

	public AudioExtractor() {
	}

	/**
	 * Volatile so the worker thread sees an abort set from another thread; abort only suppresses
	 * the notification and does not stop the running ffmpeg process.
	 */
	private volatile boolean aborted = false;
	
	public void abort() {
		aborted = true;
	}
	
	public void startExtractAudioWav(final String path) {
		// Downmixes to two channels at a 12800 Hz sample rate and drops the video stream with -vn.
		NpThreadPool.getInstance().getExecutor(getClass().getName(), 1, true).execute(new Runnable() {
			@Override
			public void run() {
				FfMpegExecutor executor = null;
				try {
					executor = FfMpegExecutor.create();
					executor.addArgument("-i");
					executor.addArgument(path);
					executor.addArgument("-ac");
					executor.addArgument("2");
					executor.addArgument("-ar");
					executor.addArgument("12800");
					executor.addArgument("-vn");
					File f = FileTools.createTempFile(JavaApplication.getApp().getAppFolderName(), "wav");
					// The temp file is removed if it already exists so that ffmpeg creates the
					// output itself rather than finding an existing target.
					if (f.exists()) {
						f.delete();
					}
					executor.addArgument(f.getAbsolutePath());
					executor.execute(true, "WAV");

					// Blocks this worker until ffmpeg ends, checking twice per second, so
					// observers only get the path once the file has been written.
					while (executor.isAlive()) {
						ThreadTools.sleep(500);
					}
					notifyFinished(f.getAbsolutePath());

				} catch (Exception e) {
					JavaApplication.log(e);
					notifyFinished(null);
				} finally {
					if (executor != null) {
						executor.destroy(true);
					}
				}
			}
		});

	}

	private void notifyFinished(String fileName) {
		if (aborted == false) {
			for (Delegs.StringObserver so : obsExtractFinished) {
				so.invoke(fileName);
			}
		}
	}

}
