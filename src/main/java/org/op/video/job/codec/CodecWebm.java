/*
 * Supplies ffmpeg's VP8/Vorbis output arguments; -b:v comes from the same per-pixel bitrate curve
 * that drives the size estimate.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * VP8 video, Vorbis audio, WebM container.
 */
public class CodecWebm extends OutputCodecVideo {

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		// This uses the same 0.02..0.3 range as H.264; quality 100 gives about 18.7 million bits
		// per second at 1920x1080 and 30 fps.
		return getBitrate(w, h, fps, byQuality(getQuality(), 0.02, 0.3));
	}

	@Override
	public String getDisplayName() {
		return "WebM (VP8)";
	}

	@Override
	public String getFileExtension() {
		return "webm";
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:a", "libvorbis", "-b:a", "128k");
	}

	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:v", "libvpx", "-pix_fmt", "yuv420p", "-b:v", String.valueOf(getOutputBitratePerSecond(job)));
	}
}
