package org.op.video.processor.ffmpeg.meta;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;

/**
 * Grabs single frames of a job's video at their decoded size.
 */
public class VideoFrameReader {

	private final Job job;

	public VideoFrameReader(Job job) {
		this.job = job;
	}

	/**
	 * @param ffmpegTime position as ffmpeg takes it after -ss, e.g. "00:00:01.500" or "0"
	 * @return the frame, or null if none could be read
	 */
	public Mat getFrame(String ffmpegTime) {
		FfMpegExecutor ffmpeg = FfMpegExecutor.create();
		ffmpeg.addArgument("-ss");
		ffmpeg.addArgument(ffmpegTime);
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(job.getFileName());
		ffmpeg.addArgument("-frames:v");
		ffmpeg.addArgument("1");
		ffmpeg.addArgument("-f");
		ffmpeg.addArgument("image2pipe");
		ffmpeg.addArgument("-vcodec");
		ffmpeg.addArgument("bmp");
		ffmpeg.addArgument("-");
		try {
			ffmpeg.execute(true, "R");
			BufferedImage bi = ImageIO.read(ffmpeg.getInputStream());
			if (bi == null) {
				return null;
			}
			Mat mat = CvTools.getMat(bi);
			bi.flush();
			return mat;
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		} finally {
			ffmpeg.destroy(false);
		}
	}
}
