package org.op.video.job.codec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Output format of a still image.
 */
public abstract class OutputCodecPhoto extends OutputCodec {

	/** Bits per pixel of the written file, for the size estimate */
	protected abstract double getBitsPerPixel();

	/**
	 * Writes the image to path.
	 *
	 * @throws UncheckedIOException if it cannot be encoded or written
	 */
	public abstract void doWrite(Job job, Mat img, String path);

	/**
	 * Encodes img with the extension's encoder.
	 */
	protected byte[] encode(Mat img, MatOfInt params) {
		MatOfByte buf = new MatOfByte();
		try {
			if (!Imgcodecs.imencode("." + getFileExtension(), img, buf, params)) {
				throw new UncheckedIOException(new IOException("Cannot encode image as " + getFileExtension()));
			}
			return buf.toArray();
		} finally {
			buf.release();
		}
	}

	protected static void write(byte[] data, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public long getExpectedOutSize(OutputSettings settings) {
		return (long) (settings.getOutWidth() * (double) settings.getOutHeight() * getBitsPerPixel() / 8 / 1024);
	}
}
