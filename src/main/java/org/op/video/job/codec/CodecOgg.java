/*
 * Supplies ffmpeg's Theora/Vorbis output arguments; -b:v is the bitrate getBitratePerSecond
 * computes for the job's output size and frame rate.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Theora video, Vorbis audio, Ogg container.
 */
public class CodecOgg extends OutputCodecVideo {

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		// Quality 1 gives about 0.04 bits per pixel and quality 100 gives 0.5; at quality 50 it is
		// 0.04 + 0.46 * 0.25 = 0.155.
		return getBitrate(w, h, fps, byQuality(getQuality(), 0.04, 0.5));
	}

	@Override
	public String getDisplayName() {
		return "OGG (Theora)";
	}

	@Override
	public String getFileExtension() {
		return "ogv";
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:a", "libvorbis", "-b:a", "128k");
	}

	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:v", "libtheora", "-pix_fmt", "yuv420p", "-b:v", String.valueOf(getOutputBitratePerSecond(job)));
	}
}
