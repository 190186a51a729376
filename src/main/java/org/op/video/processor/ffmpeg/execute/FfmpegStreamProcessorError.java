/*
 * Reads an ffmpeg process's stderr line by line, logs each line, and turns certain lines into
 * events. Lines are not logged when the process id is R or wav. A line ending in "permission
 * denied" notifies observerErrors, with PERMDENW for id W and PERMDEN otherwise. A showinfo filter
 * line passes its frame number and pts time to observerShowInfo. FfBaseExecutor copies its error
 * observers in before starting the reader.
 */
package org.op.video.processor.ffmpeg.execute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.op.tools.app.JavaApplication;
import org.op.tools.general.StreamProcessorError;
import org.op.tools.observers.Delegs;

public class FfmpegStreamProcessorError extends StreamProcessorError {

	public static final String				PERMDENW					= "perm_denied_write";
	public static final String				PERMDEN						= "perm_denied_misc";
	public final ArrayList<Delegs.StringObserver>	observerErrors		= new ArrayList<>();
	public final ArrayList<Delegs.IntDoubleObserver>	observerShowInfo	= new ArrayList<>();

	public FfmpegStreamProcessorError(InputStream stream, String id, ArrayList<String> commands) {
		super(stream, id);
	}

	private void checkPermissionDenied(String s) {
		// Case and surrounding spaces are ignored, but the text must end the line.
		if (s.toLowerCase().trim().endsWith("permission denied")) {
			if (processId.equals("W")) {
				notifyError(FfmpegStreamProcessorError.PERMDENW);
			} else {
				notifyError(FfmpegStreamProcessorError.PERMDEN);
			}
		}
	}

	private void notifyError(String error) {
		for (Delegs.StringObserver o : this.observerErrors) {
			o.invoke(error);
		}
	}

	private void notifyShowInfo(String s) {
		try {
			if (s != null) {
				final String nToken = "[Parsed_showinfo_";
				final String pts_timeToken = " pts_time:";

				int pos = -1;
				// Example: a line containing "[Parsed_showinfo_0 ...] n:  12 pts: 6144
				// pts_time:0.48 duration: ..." gives n 12 and pts_time 0.48. Each value runs to
				// the next space; a value with no space after it makes substring throw, the
				// exception is swallowed and no event fires.
				if ((pos = s.indexOf(nToken)) >= 0) {
					final String token2 = " n:";
					int pos2 = s.indexOf(token2);
					String sub = s.substring(pos2 + token2.length()).trim();
					pos2 = sub.indexOf(" ");
					int n = Integer.parseInt(sub.substring(0, pos2));

					pos2 = s.indexOf(pts_timeToken);
					sub = s.substring(pos2 + pts_timeToken.length()).trim();
					pos2 = sub.indexOf(" ");
					double pts_time = Double.parseDouble(sub.substring(0, pos2));

					for (Delegs.IntDoubleObserver o : this.observerShowInfo) {
						o.invoke(n, pts_time);
					}

				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void process() {
		InputStreamReader sr = new InputStreamReader(this.is);
		BufferedReader br = new BufferedReader(sr);
		String s;
		try {
			// Reading stops at the end of the stream. An IOException ends it silently, while other
			// exceptions are logged.
			while ((s = br.readLine()) != null) {
				// For ids R and wav, lines are still checked for permission errors and showinfo
				// data, only not logged.
				if (!this.processId.equals("R") && !this.processId.equalsIgnoreCase("wav")) {
					JavaApplication.log("ffMpeg " + processId + ": " + s);
				}
				checkPermissionDenied(s);
				notifyShowInfo(s);
			}
		} catch (IOException e) {
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	/**
	 * Nothing to stop here, because reading ends with the stream.
	 */
	protected void stopReading() {
	}
}
