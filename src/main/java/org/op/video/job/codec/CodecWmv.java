/*
 * Supplies ffmpeg's WMV2/WMA2 output arguments; unlike the other bitrate-driven codecs, it passes
 * no -pix_fmt.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Windows Media Video 8 and Audio 2, ASF container.
 */
public class CodecWmv extends OutputCodecVideo {

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		// Quality 85 gives 0.05 + 0.55 * 0.7225 ≈ 0.447 bits per pixel.
		return getBitrate(w, h, fps, byQuality(getQuality(), 0.05, 0.6));
	}

	@Override
	public String getDisplayName() {
		return "WMV";
	}

	@Override
	public String getFileExtension() {
		return "wmv";
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:a", "wmav2", "-b:a", "128k");
	}

	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:v", "wmv2", "-b:v", String.valueOf(getOutputBitratePerSecond(job)));
	}
}
