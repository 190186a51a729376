/*
 * Writes raw BGR frames and PCM audio; quality is not offered, so both bitrates behind the size
 * estimate are fixed.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Uncompressed 24-bit RGB video and 16-bit PCM audio in an AVI container.
 */
public class CodecUncompressedAvi extends OutputCodecVideo {

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	/** 44.1 kHz stereo 16 bit */
	@Override
	protected int getAudioBitratePerSecond() {
		// 44100 * 2 * 16 = 1,411,200 bits per second, matching the -ar and -ac arguments in
		// putAudioParams.
		return 44100 * 2 * 16;
	}

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		return getBitrate(w, h, fps, 24);
	}

	@Override
	public String getDisplayName() {
		return "AVI (uncompressed)";
	}

	@Override
	public String getFileExtension() {
		return "avi";
	}

	@Override
	public boolean isSizeFixRequired() {
		return false;
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
		put(exec, "-c:a", "pcm_s16le", "-ar", "44100", "-ac", "2");
	}

	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
		// bgr24 stores 24 bits per pixel, the figure getBitratePerSecond uses.
		put(exec, "-c:v", "rawvideo", "-pix_fmt", "bgr24");
	}
}
