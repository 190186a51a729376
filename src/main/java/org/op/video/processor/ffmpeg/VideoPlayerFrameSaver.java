/*
 * Fetches one frame of a job's video by frame number, optionally runs it through the job's export
 * filters, and can save it as an image file. getFrame seeks by a time string computed from the
 * frame number and fps. saveFrame calls getFrame and releases the Mat afterwards, even when saving
 * fails.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Mat;

public class VideoPlayerFrameSaver {

	/**
	 * Errors are logged, not thrown, so the file may not be written.
	 */
	public void saveFrame(Job job, int frameNr, boolean forOutput, File file) {
		Mat mat = null;
		try {
			mat = getFrame(job, frameNr, forOutput);
			CvTools.saveImg(mat, file);
		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			CvTools.release(mat);
		}
	}

	/**
	 * Returns the frame at frameNr, or null on any error. With forOutput, the frame is first run
	 * through the job's output filters, with the trial watermark as on exports.
	 */
	public Mat getFrame(Job job, int frameNr, boolean forOutput) {
		Mat mat = null;
		try {
			VideoFrameReader videofullreader = new VideoFrameReader(job);
			// Example: frame 75 at 25 fps gives 3000 ms. The int cast truncates, so fractional
			// milliseconds are dropped.
			String timeString = StringTools.getMsToTimeString((int) (frameNr / job.getFps() * 1000d));
			mat = videofullreader.getFrame(timeString);
			if (forOutput) {
				List filters = VideoProcessor.getExportFilters(job, job.getFilters(true));
				Image2Process qelem = new Image2Process(0, frameNr, mat, job);
				// The element carries its cut section and, when a fisheye camera is set, its
				// calibration data as meta, for the filters to read.
				qelem.setCutSectionFromJob();
				Camera camera = job.getJobParts().getFisheye().getCamera();
				if (camera != null) {
					qelem.setMeta("calibdata", camera.getCalibData());
				}
				// Filters run synchronously on this thread. The element is handed in directly, so
				// no input queue is given.
				QpImageFilterer filterQue = new QpImageFilterer(null, 1, filters);
				filterQue.filter(qelem);
				mat = qelem.getMat();
			}

		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
		return mat;
	}
}
