/*
 * Copies the audio stream unchanged: -vn drops video and -acodec copy avoids re-encoding. The
 * extension therefore comes from the source audio's decoder format, or is null when that cannot be
 * read.
 */
package org.op.video.converting;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoAudioExtractorOriginal extends VideoAudioExtractor {
	
	public VideoAudioExtractorOriginal(Job job) {
		super(job);
	}
	
	@Override
	protected void appendAudioFormat(FfMpegExecutor ffmpeg) {
		ffmpeg.addArgument("-vn");
		ffmpeg.addArgument("-acodec");
		ffmpeg.addArgument("copy");
	}
	
	@Override
	public String getExtension() {
		try {
			return this.job.getVideoInfo().getAudio().getDecoderFormat();
		} catch (Exception e) {
			return null;
		}
	}

}
