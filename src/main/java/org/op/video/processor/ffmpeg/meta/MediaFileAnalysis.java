package org.op.video.processor.ffmpeg.meta;

import org.op.tools.app.JavaApplication;

/**
 * Quick facts about a media file, e.g. a music file.
 */
public class MediaFileAnalysis {

	/** Duration in ms, 0 if it cannot be read */
	public long getDuration(String path) {
		try {
			return new VideoMetaReader().getInfoSilent(path).getDuration();
		} catch (Exception e) {
			JavaApplication.log(e);
			return 0;
		}
	}
}
