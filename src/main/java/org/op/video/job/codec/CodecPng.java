/*
 * Writes frames as lossless PNG through OpenCV; quality is not offered, so the size estimate
 * assumes a fixed 12 bits per pixel.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;

/**
 * PNG, lossless.
 */
public class CodecPng extends OutputCodecPhoto {

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	public void doWrite(Job job, Mat img, String path) {
		// Empty params keep OpenCV's default PNG encoder settings.
		write(encode(img, new MatOfInt()), path);
	}

	@Override
	protected double getBitsPerPixel() {
		return 12;
	}

	@Override
	public String getDisplayName() {
		return "PNG";
	}

	@Override
	public String getFileExtension() {
		return "png";
	}
}
