package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Animated GIF, no audio. Written in two passes (palette generation, palette use), whose filters
 * decide the output, so the codec adds no arguments of its own.
 */
public class CodecGif extends OutputCodecVideo {

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		return getBitrate(w, h, fps, 2);
	}

	@Override
	public String getDisplayName() {
		return "GIF";
	}

	@Override
	public String getFileExtension() {
		return "gif";
	}

	@Override
	public boolean isAudioSupported() {
		return false;
	}

	@Override
	public boolean isSizeFixRequired() {
		return false;
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
	}

	/**
	 * Nothing: the palette-generation pass writes a PNG with the same parameters.
	 */
	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
	}
}
