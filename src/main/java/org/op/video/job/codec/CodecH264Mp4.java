/*
 * Supplies ffmpeg's H.264/AAC output arguments; the -b:v value comes from getBitratePerSecond,
 * reached through getOutputBitratePerSecond.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * H.264 video, AAC audio, MP4 container. Default for videos.
 */
public class CodecH264Mp4 extends OutputCodecVideo {

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		// At the default quality 85: 0.02 + 0.28 * 0.7225 ≈ 0.222 bits per pixel, about 13.8
		// million bits per second at 1920x1080 and 30 fps.
		return getBitrate(w, h, fps, byQuality(getQuality(), 0.02, 0.3));
	}

	@Override
	public String getDisplayName() {
		return "MP4 (H.264)";
	}

	@Override
	public String getFileExtension() {
		return "mp4";
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:a", "aac", "-b:a", "128k");
	}

	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-b:v", String.valueOf(getOutputBitratePerSecond(job)));
	}
}
