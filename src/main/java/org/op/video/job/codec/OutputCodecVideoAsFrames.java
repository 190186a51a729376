/*
 * Writes a video as a series of separate still-image files through the photo codec returned by
 * getCodec(), instead of encoding a stream. Quality, display name and file extension all come from
 * that codec. The bitrate, expected-size and frame-encoder methods return 0 or null, and the audio
 * and video parameter hooks add nothing. As a result, each frame reaches disk only through
 * write(). write() picks the target name, records it in the job's output settings, creates the
 * folder and passes the image to the codec.
 */
package org.op.video.job.codec;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;

public abstract class OutputCodecVideoAsFrames extends OutputCodecVideo {

	@Override
	public boolean canChooseQuality() {
		return getCodec().canChooseQuality();
	}

	@Override
	protected int getBitratePerSecond(int w, int h, float fps) {
		return 0;
	}

	protected abstract OutputCodecPhoto getCodec();

	@Override
	public String getDisplayName() {
		return getCodec().getDisplayName() + "s";
	}

	@Override
	public long getExpectedOutSize(OutputSettings settings) {
		return 0;
	}

	@Override
	public String getFileExtension() {
		return getCodec().getFileExtension();
	}

	@Override
	public IFrameEncoder getFrameEncoder() {
		return null;
	}

	@Override
	public int getOutputBitratePerSecond(Job job) {
		return 0;
	}

	@Override
	public boolean isOutputAsIndividualFrames() {
		return true;
	}

	@Override
	public void putAudioParams(FfMpegExecutor exec, Job job) {
	}

	@Override
	public void putVideoParams(FfMpegExecutor exec, Job job) {
	}

	/**
	 * An empty input image is replaced by a clone of CvTools.IMGPROCERR, so a file is still
	 * written for that frame number.
	 */
	public void write(Job job, Mat img, boolean specialThumb, int nr) {
		if (CvTools.isEmpty(img)) {
			img = CvTools.clone(CvTools.IMGPROCERR);
		}
		OutputSettings os = job.getOutputSettings();
		// The default name carries a suffix built from the frame number, so successive frames get
		// distinct files.
		String out = os.getOutputFile(true, " " + StringTools.toString(nr, 5));
		// A thumbnail uses the plain output name unless that name equals the job's source file.
		// The old file is deleted first, and if it still exists the name falls back to
		// getOutputFile(true) without a suffix.
		if (specialThumb && !os.getOutputFile(false).equals(job.getFileName())) {
			out = os.getOutputFile(false);
			new File(out).delete();
			if (new File(out).exists()) {
				out = os.getOutputFile(true);
			}
		}
		// Records the chosen path under the output codec's extension.
		os.setWrittenOutputFile(os.getOutCodec().getFileExtension(), out);
		String dir = FileTools.getPath(out);
		new File(dir).mkdirs();
		getCodec().doWrite(job, img, out);
	}
}
