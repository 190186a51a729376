package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Motion JPEG video, AAC audio, QuickTime container: every frame a JPEG, easy to edit.
 */
public class CodecMjpegMov extends OutputCodecVideo {

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		return getBitrate(w, h, fps, byQuality(getQuality(), 0.3, 3));
	}

	@Override
	public String getDisplayName() {
		return "MOV (MJPEG)";
	}

	@Override
	public String getFileExtension() {
		return "mov";
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:a", "aac", "-b:a", "128k");
	}

	/** JPEG quantizer 31 (quality 1) .. 2 (quality 100) */
	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
		int q = 31 - (int) Math.round((getQuality() - 1) * 29 / 99d);
		put(exec, "-c:v", "mjpeg", "-pix_fmt", "yuvj420p", "-q:v", String.valueOf(q));
	}
}
