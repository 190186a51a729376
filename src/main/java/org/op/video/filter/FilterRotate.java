package org.op.video.filter;

import java.awt.Rectangle;

import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * An image processing class to flip, rotate and crop images
 */
public class FilterRotate extends FilterTrans2D {

	private static final String computingTimeLabel = JavaApplication.getLabel("ctrotate");

	private boolean cropEnabled = true;

	/**
	 * These are OpenCV flip codes: 0 mirrors around the x-axis (vertical flip) and 1 mirrors
	 * around the y-axis (horizontal flip).
	 */
	public static final int FLIP_V = 0;
	public static final int FLIP_H = 1;

	/**
	 * Construct a rotate filter
	 *
	 * @param jobPart that this filter will process
	 */
	public FilterRotate(JobPart jobPart) {
		super(jobPart);
	}

	/**
	 * This function resizes the input frame when it is only a tiny bit different (2%) from the output size given in the job
	 *
	 * @param image2Process holds on to the mat to be modified
	 */
	public void fixSize(Image2Process image2Process) {
		JobPartRotate jobPartRotate = image2Process.getJobParts().getRotateCrop();
		if (jobPartRotate == null) {
			return;
		}

		Size outSize = jobPartRotate.getAdjustedSize();
		// Only a small mismatch is resized. For example, with an output width of 1920 the limit is
		// (int) 38.4 = 38. A frame 1900 wide (error 20) is resized, while one 1880 wide (error 40)
		// or exactly 1920 wide is left alone.
		int errWidth = Math.abs(image2Process.getMat().width() - (int) outSize.width);
		int errHeight = Math.abs(image2Process.getMat().height() - (int) outSize.height);

		if ((errWidth > 0 && errWidth < (int) (0.02 * outSize.width))
				|| (errHeight > 0 && errHeight < (int) (0.02 * outSize.height))) {
			image2Process.setMat(CvTools.resize(image2Process.getMat(), outSize));
		}
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {
		if (!image2Process.getJobParts().getRotateCrop().isEnabled() || CvTools.isEmpty(image2Process.getMat())) {
			return;
		}

		RandomError.exception();
		Image2Process warpedImage2Process = RandomError.makeNull(image2Process);

		// first check if we need to flip first
		if (warpedImage2Process.getJobParts().getRotateCrop().isFlipH()) {
			Core.flip(warpedImage2Process.getMat(), warpedImage2Process.getMat(), FLIP_H);
		}
		if (warpedImage2Process.getJobParts().getRotateCrop().isFlipV()) {
			Core.flip(warpedImage2Process.getMat(), warpedImage2Process.getMat(), FLIP_V);
		}

		// The size is taken after flipping, which keeps dimensions, and before rotating. rotate90
		// fits the rotated frame back into this size.
		final double initialWidth = warpedImage2Process.getMat().size().width;
		final double initialHeight = warpedImage2Process.getMat().size().height;

		final double angle = warpedImage2Process.getJobParts().getRotateCrop().getAngle();

		final boolean nativeRotateSupported;
		// Multiples of 90 use transpose and flip, so no interpolation or cropping happens.
		if (MathTools.equals(angle, 90)) {
			rotate90(warpedImage2Process, initialWidth, initialHeight);
			nativeRotateSupported = true;
		} else if (MathTools.equals(angle, 180) || MathTools.equals(angle, -180)) {
			rotate180(warpedImage2Process);
			nativeRotateSupported = true;
		} else if (MathTools.equals(angle, 270) || MathTools.equals(angle, -90)) {
			// rotate90 turns clockwise, so 180 followed by 90 gives 270 clockwise, which is the
			// same as -90. Only the final quarter turn is fitted to the initial size.
			rotate180(warpedImage2Process);
			rotate90(warpedImage2Process, initialWidth, initialHeight);
			nativeRotateSupported = true;
		} else {
			nativeRotateSupported = false;
		}

		// do manual rotate
		if (!nativeRotateSupported) {

			// The angle is negated because OpenCV treats positive angles as counterclockwise. This
			// keeps positive job angles clockwise, as in rotate90.
			double rotateAngle = -warpedImage2Process.getJobParts().getRotateCrop().getAngle();

			// If the defined angle has a low difference with 0, we do nothing
			if (Math.abs(rotateAngle) > 0.01) {
				Size initialSize = warpedImage2Process.getMat().size();

				double height = initialSize.height;
				double width = initialSize.width;
				double centerX = width / 2;
				double centerY = height / 2;
				Mat transformationMatrix = Imgproc.getRotationMatrix2D(new Point(centerX, centerY), rotateAngle, 1);

				Mat rotatedMat = CvTools.createMat();

				// rotate onto a bigger canvas and crop later
				Imgproc.warpAffine(warpedImage2Process.getMat(), rotatedMat, transformationMatrix,
						new Size(width * 2, height * 2), Imgproc.INTER_CUBIC);

				// Degrees are converted to radians for calcRect. For example, -30 becomes -π/6.
				Trans2D transformation = new Trans2D(0, 0, rotateAngle / 180 * Math.PI);
				Rectangle minimalRect = calcRect(width, height, transformation, true);

				Mat croppedMat = CvTools.createMat();

				Imgproc.getRectSubPix(rotatedMat, new Size(minimalRect.width, minimalRect.height),
						new Point(minimalRect.x + minimalRect.width / 2, minimalRect.y + minimalRect.height / 2),
						croppedMat);

				warpedImage2Process.setMat(croppedMat);

				CvTools.release(rotatedMat);
			}
		}

		if (cropEnabled) {
			Rectangle4d cropRect4d = warpedImage2Process.getJobParts().getRotateCrop().getCropRect();
			try {
				Mat mat = warpedImage2Process.getMat();
				int origWidth = mat.width();
				int origHeight = mat.height();

				// The crop rectangle is stored as fractions of the frame. For example, x = 0.1 on
				// a frame 1920 wide gives 192 px.
				Rectangle cropRect = new Rectangle((int) (cropRect4d.x * origWidth), (int) (cropRect4d.y * origHeight),
						(int) (cropRect4d.w * origWidth), (int) (cropRect4d.h * origHeight));

				// A crop that covers the whole frame is skipped, which avoids a copy.
				if (cropRect.x != 0 || cropRect.y != 0 || cropRect.width != origWidth || cropRect.height != origHeight) {

					Mat croppedMat = CvTools.createMat();

					// keep the crop rectangle inside the frame
					cropRect.width = MathTools.clamp(cropRect.width, 2, origWidth);
					cropRect.height = MathTools.clamp(cropRect.height, 2, origHeight);
					cropRect.x = MathTools.clamp(cropRect.x, 0, origWidth - cropRect.width);
					cropRect.y = MathTools.clamp(cropRect.y, 0, origHeight - cropRect.height);

					Imgproc.getRectSubPix(mat, new Size(cropRect.width, cropRect.height),
							new Point(cropRect.x + cropRect.width / 2, cropRect.y + cropRect.height / 2), croppedMat);

					warpedImage2Process.setMat(croppedMat);
				}

			} catch (Exception anyException) {
				// When cropping fails, the frame keeps its uncropped mat.
				JavaApplication.log(anyException);
			}
		}

		// This runs last so that small size differences left by rotating and cropping are
		// absorbed.
		fixSize(warpedImage2Process);
	}

	/**
	 * Rotate the frame by 180 degrees.
	 *
	 * @param image2Process holds on to the image to be rotated
	 */
	public void rotate180(Image2Process image2Process) {
		// Two clockwise quarter turns with no fitting, so the dimensions end up unchanged.
		rotate90(image2Process.getMat());
		rotate90(image2Process.getMat());
	}

	/**
	 * Rotate an image by 90 degrees and fit it into the given size
	 *
	 * @param image2Process The image
	 */
	private void rotate90(Image2Process image2Process, double width, double height) {
		// rotate the original
		rotate90(image2Process.getMat());

		// images and vertical jobs are not fitted
		if (image2Process.getJob().isImage() || image2Process.getJob().isVertical()) {
			return;
		}

		// width and height are the frame size before rotation, while frame now has them swapped.
		// The rotated frame is scaled and padded back toward width x height.
		Mat frame = image2Process.getMat();
		int frameHeight = frame.height();
		int frameWidth = frame.width();

		double ratio = width / height;

		int padVertical = 0;
		int padHorizontal = 0;
		Mat resized;

		// Example: a 1920x1080 frame (ratio 1.78) rotates to 1080x1920 and is scaled to about
		// 608x1080. padHorizontal is then (int) 1312 / 2 = 656 on each side.
		if (ratio >= 1) {
			if (frameHeight > height) {
				// original height and scaled width
				resized = CvTools.resize(frame, new Size(height / ratio, height));
				// The old mat is released here because image2Process gets the padded mat at the
				// end.
				CvTools.release(frame);
				padHorizontal = (int) Math.abs(resized.width() - width) / 2;
			} else {
				// original width and scaled height
				resized = CvTools.resize(frame, new Size(width, height / ratio));
				CvTools.release(frame);
				padVertical = (int) Math.abs(resized.height() - height) / 2;
			}
		} else {
			if (frameWidth > width) {
				// original width and scaled height
				resized = CvTools.resize(frame, new Size(width, width * ratio));
				CvTools.release(frame);
				padVertical = (int) Math.abs(resized.height() - height) / 2;
			} else {
				// original height and scaled width
				resized = CvTools.resize(frame, new Size(height * ratio, height));
				CvTools.release(frame);
				padHorizontal = (int) Math.abs(resized.width() - width) / 2;
			}
		}

		// pad the frame with black borders
		Mat frameWithBorder = CvTools.createMat((int) width, (int) height, resized.type());
		// copyMakeBorder sizes the output from resized plus the borders, so rounding can leave it
		// a pixel away from width x height.
		Core.copyMakeBorder(resized, frameWithBorder, padVertical, padVertical, padHorizontal, padHorizontal,
				Core.BORDER_CONSTANT, new Scalar(0));

		CvTools.release(resized);
		image2Process.setMat(frameWithBorder);

	}

	/**
	 * Rotate an image by 90 degrees
	 *
	 * @param frame The mat image that will need to be rotated
	 */
	public void rotate90(Mat frame) {
		if (frame.width() > 0 && frame.height() > 0) {
			// Transposing and then mirroring around the y-axis is a clockwise 90 degree turn. An
			// empty mat is left untouched.
			Core.transpose(frame, frame);
			Core.flip(frame, frame, FLIP_H);
		}
	}

	/**
	 * Used to enable or disable cropping
	 *
	 * @param crop Whether or not to crop the image
	 */
	public void setCrop(boolean crop) {
		this.cropEnabled = crop;
	}
}
