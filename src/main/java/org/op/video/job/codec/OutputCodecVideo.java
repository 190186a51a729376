package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Output format written by ffmpeg from piped frames. The put*Params methods append the codec's
 * output arguments to the writer's command line.
 */
public abstract class OutputCodecVideo extends OutputCodec {

	/** Frames are piped as BMP: lossless and quick to encode */
	private static final IFrameEncoder BMP_ENCODER = new IFrameEncoder() {
		@Override
		public byte[] getData(Mat frame) {
			MatOfByte buf = new MatOfByte();
			try {
				Imgcodecs.imencode(".bmp", frame, buf);
				return buf.toArray();
			} finally {
				buf.release();
			}
		}

		@Override
		public String getVCodec() {
			return "bmp";
		}
	};

	/** Audio bits per second, for the size estimate */
	protected int getAudioBitratePerSecond() {
		return 128000;
	}

	/** Video bits per second for that frame size and rate at the current quality */
	protected abstract int getBitratePerSecond(int w, int h, float fps);

	/** w*h*fps*bitsPerPixel */
	protected static int getBitrate(int w, int h, float fps, double bitsPerPixel) {
		return (int) (w * (double) h * fps * bitsPerPixel);
	}

	@Override
	public long getExpectedOutSize(OutputSettings settings) {
		Job job = settings.getJob();
		double bitsPerSecond = getOutputBitratePerSecond(job);
		if (isAudioSupported() && !settings.isRemoveAudio() && job.getVideoInfo() != null && job.getVideoInfo().getAudio() != null) {
			bitsPerSecond += getAudioBitratePerSecond();
		}
		return (long) (bitsPerSecond * job.getDurationMs(true, true) / 1000d / 8 / 1024);
	}

	/** Null if frames are not piped to ffmpeg */
	public IFrameEncoder getFrameEncoder() {
		return BMP_ENCODER;
	}

	/** Video bits per second for the job's output size and frame rate */
	public int getOutputBitratePerSecond(Job job) {
		OutputSettings os = job.getOutputSettings();
		return getBitratePerSecond(os.getOutWidth(), os.getOutHeight(), (float) os.getEffectiveOutFps());
	}

	public boolean isAudioSupported() {
		return true;
	}

	public boolean isOutputAsIndividualFrames() {
		return false;
	}

	@Override
	public boolean isSizeFixRequired() {
		return true;
	}

	public abstract void putAudioParams(FfMpegExecutor exec, Job job);

	/** -metadata for the job's output meta, when enabled */
	public void putMetaParams(FfMpegExecutor exec, Job job) {
		OutputMeta meta = job.getOutputSettings().getMeta();
		if (meta.isEnabled() && meta.hasData()) {
			putMeta(exec, "title", meta.getTitle());
			putMeta(exec, "artist", meta.getArtist());
			putMeta(exec, "copyright", meta.getCopyright());
			putMeta(exec, "comment", meta.getComment());
		}
	}

	private static void putMeta(FfMpegExecutor exec, String key, String value) {
		if (value != null && value.trim().length() > 0 && !value.equalsIgnoreCase("null")) {
			exec.addArgument("-metadata");
			exec.addArgument(key + "=" + value);
		}
	}

	/** Appends the arguments in order */
	protected static void put(FfMpegExecutor exec, String... args) {
		for (String arg : args) {
			exec.addArgument(arg);
		}
	}

	public abstract void putVideoParams(FfMpegExecutor exec, Job job);
}
