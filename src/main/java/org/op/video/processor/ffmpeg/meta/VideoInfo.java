package org.op.video.processor.ffmpeg.meta;

import org.op.tools.misc.StringTools;
import org.opencv.core.Size;

/**
 * What ffmpeg reports about a media file: its duration and its first video and audio stream.
 */
public class VideoInfo {

	/** The video stream */
	public static class VideoStream {
		private final String codec;
		private final Size size;
		private double frameRate;

		public VideoStream(String codec, Size size, double frameRate) {
			this.codec = codec;
			this.size = size;
			this.frameRate = frameRate;
		}

		public String getCodec() {
			return codec;
		}

		/** Frames per second, 0 if unknown */
		public double getFrameRate() {
			return frameRate;
		}

		public void setFrameRate(double frameRate) {
			this.frameRate = frameRate;
		}

		public Size getSize() {
			return size;
		}

		@Override
		public String toString() {
			return codec + " " + size + " " + frameRate + "fps";
		}
	}

	/** The audio stream */
	public static class AudioStream {
		private final String decoderFormat;

		public AudioStream(String decoderFormat) {
			this.decoderFormat = decoderFormat;
		}

		/** Codec name as ffmpeg prints it, e.g. aac */
		public String getDecoderFormat() {
			return decoderFormat;
		}

		@Override
		public String toString() {
			return decoderFormat;
		}
	}

	private final long duration;
	private final VideoStream video;
	private final AudioStream audio;

	public VideoInfo(long durationMs, VideoStream video, AudioStream audio) {
		this.duration = durationMs;
		this.video = video;
		this.audio = audio;
	}

	/** Duration in ms, 0 if unknown */
	public long getDuration() {
		return duration;
	}

	/** Null if there is no video stream */
	public VideoStream getVideo() {
		return video;
	}

	/** Null if there is no audio stream */
	public AudioStream getAudio() {
		return audio;
	}

	/** Short description for display, e.g. "h264 25.00fps, aac" */
	public String getMetaString() {
		String s = "";
		if (video != null) {
			s = video.getCodec() + " " + StringTools.toString(video.getFrameRate(), 2) + "fps";
		}
		if (audio != null) {
			s += (s.length() > 0 ? ", " : "") + audio.getDecoderFormat();
		}
		return s;
	}

	@Override
	public String toString() {
		return "VideoInfo[" + duration + "ms, video=" + video + ", audio=" + audio + "]";
	}
}
