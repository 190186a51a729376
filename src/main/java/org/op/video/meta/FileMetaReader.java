/*
 * Fills a job's size, thumbnail, camera and media info from its file. readMeta first tries to
 * decode the file as an image and then reads EXIF to match a camera. If decoding fails or gives an
 * empty image, it treats the file as a video: the thumbnail comes from frame "0", and the size,
 * frame rate and camera come from the video metadata. Failures in the EXIF and metadata steps are
 * caught and reported only by their boolean results.
 */
package org.op.video.meta;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.logging.Logger;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FileMetaReader {

	/**
	 * Frame rate used when the metadata reports zero or a negative rate.
	 */
	public static final float DEFAULT_FRAMES_UKNOWN = 33.33f;

	private static boolean readExif(final Job job) {
		try {
			final ExifReader exifReader = new ExifReader(new File(job.getFileName()));
			final double focalLength = exifReader.getFocalLength35mm();
			final String strModel = exifReader.getMaker() + " " + exifReader.getModel();
			CameraLibrary cameraLibrary = CameraLibrary.getInstance();
			// First tries maker plus model, then model alone when that finds no camera.
			Camera camera = cameraLibrary.getCamera(strModel, job.getOriginalSize(), focalLength);
			if (camera == null)
				camera = cameraLibrary.getCamera(exifReader.getModel(), job.getOriginalSize(), focalLength);
			job.getJobParts().getFisheye().setCamera(camera);
			job.setCamera(camera);
			job.setExifReader(exifReader);
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private static boolean readVideoMeta(final Job job) {
		try {
			final VideoMetaReader reader = new VideoMetaReader();
			VideoInfo videoInfo = reader.getInfoSilent(job.getFileName());
			JavaApplication.log("...video meta: " + String.valueOf(videoInfo));
			if (videoInfo.getVideo().getFrameRate() <= 0)
				videoInfo.getVideo().setFrameRate(DEFAULT_FRAMES_UKNOWN);
			final Size size = videoInfo.getVideo().getSize();
			Camera camera = CameraLibrary.getInstance().getCamera("", size, 0);
			// The camera is matched only by frame size. A null match replaces the fisheye camera
			// only when none is set yet, so an existing camera is not cleared.
			if (camera != null || job.getJobParts().getFisheye().getCamera() == null) {
				job.getJobParts().getFisheye().setCamera(camera);
				job.setCamera(camera);
			}
			// The metadata size overrides the size setImageInfo took from the decoded frame.
			job.setOriginalSize(size);
			job.setVideoInfo(videoInfo);
			return true;
		} catch (final Exception e) {
			Logger.getLogger().log("Cannot read video: " + job.getFileName());
			Logger.getLogger().log(e);
			return false;
		}
	}

	public void readMeta(final Job job) {
		try {
			final Mat image = CvTools.readImage(job.getFileName());
			// A zero dimension is treated as a decode failure so the video path runs.
			if (image.width() == 0 || image.height() == 0)
				throw new Exception();
			job.setOriginalSize(new Size(image.width(), image.height()));
			setImageInfo(job, image);
			job.setIsImage(true);
			JavaApplication.log("...reading exif");
			readExif(job);
			return;
		} catch (final Exception e) {
		}
		// not readable as an image: treat the file as a video
		job.setIsImage(false);
		VideoFrameReader frameReader = new VideoFrameReader(job);
		Mat image = frameReader.getFrame("0");
		setImageInfo(job, image);
		JavaApplication.log("...reading video");
		readVideoMeta(job);
	}

	private static void setImageInfo(final Job job, final Mat image) {
		if (image != null && image.width() != 0 && image.height() != 0) {
			int w = image.width();
			int h = image.height();
			job.setOriginalSize(new Size(w, h));

			// Keeps the aspect ratio at a width of THUMB_WIDTH. For example, a width of 160 and a
			// 1920x1080 frame give a zoom of 1/12 and a 160x90 thumbnail.
			final float zoom = (float) Job.THUMB_WIDTH / w;
			final int wt = (int) (zoom * w);
			final int ht = (int) (zoom * h);
			final Size sizeThumbnail = new Size(wt, ht);
			Mat thumbnail = CvTools.createMat(sizeThumbnail, image.type());
			thumbnail = CvTools.resize(image, sizeThumbnail);
			job.setThumbnail(thumbnail);
		} else {
			// A null or empty frame clears the thumbnail.
			job.setThumbnail(null);
		}
	}

}
