package org.op.video.filter;

import java.awt.Rectangle;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * This class is used to stabilize frames
 */
public class FilterShake extends FilterTrans2D {


	/**
	 * These are indexed by frame index: transforms holds the correcting transforms and cropRects
	 * holds the smoothed crop per frame.
	 */
	private Trans2D[] transforms = null;
	private Rectangle[] cropRects = null;
	private Rectangle smallestRect = null;

	private final boolean resizeBack;

	private int zoomSmoothRadius = 0;

	private Job job = null;

	private static final String computingTimeLabel = JavaApplication.getLabel("ctshake");

	private JobPartShake shakePart = null;


	/**
	 * Construct a shake filter. The resizeBack boolean indicates if the video will be resized back to the original size of the
	 * video or not
	 *
	 * @param resizeBack Defines if the video will be resized back to the original size of the video or not
	 */
	public FilterShake(boolean resizeBack, JobPart jobPart) {
		super(jobPart);
		this.resizeBack = resizeBack;
	}

	/**
	 * Calculate the smallest rectangle needed to stabilize all frames
	 *
	 * @param frameWidth     the original width of the frame
	 * @param frameHeight    the original height of the frame
	 * @param cutSectionOnly only use frames inside active cut sections
	 *
	 * @return The defined rectangle
	 */
	private Rectangle calcSmallestRect(double frameWidth, double frameHeight, boolean cutSectionOnly) {

		// The rectangle starts as the full frame and only shrinks through intersection. With no
		// transforms it stays full-frame.
		Rectangle smallestRect = new Rectangle((int) frameWidth, (int) frameHeight);
		if (transforms == null) {
			return smallestRect;
		}

		cropRects = new Rectangle[transforms.length];

		// With an empty transform list, cropRects stays an empty array and the full frame is
		// returned.
		if (cropRects.length <= 0) {
			return smallestRect;
		}

		for (int i = 0; i < transforms.length; i++) {
			Rectangle rectangle = calcRect(frameWidth, frameHeight, transforms[i], true);
			if (!cutSectionOnly) {
				smallestRect = smallestRect.intersection(rectangle);
			} else {
				// The cut section is looked up by array index, which assumes transforms line up
				// with frame indices.
				if (job.getCutSections().isFrameInActiveCutSection(i)) {
					smallestRect = smallestRect.intersection(rectangle);
				}
			}
			cropRects[i] = rectangle;
		}

		Rectangle smallestStdRect = (Rectangle) cropRects[0].clone();

		Rectangle[] avgCropRects = new Rectangle[cropRects.length];

		for (int i = 0; i < cropRects.length; i++) {
			smallestStdRect = smallestStdRect.intersection(cropRects[i]);

			Rectangle rect = cropRects[i];

			// Each frame's crop is intersected with its neighbours within zoomSmoothRadius. For
			// example, a radius of 2 at frame 0 uses frames 0 to 2.
			for (int j = i - zoomSmoothRadius; j <= i + zoomSmoothRadius; j++) {
				if (j < 0 || j >= cropRects.length) {
					continue;
				}

				rect = rect.intersection(cropRects[j]);
			}

			avgCropRects[i] = rect;
		}

		smallestStdRect = fixAspectRatio(frameWidth, frameHeight, smallestStdRect);

		//smoothing

		for (int i = 0; i < avgCropRects.length; i++) {
			int x = 0;
			int y = 0;
			int w = 0;
			int h = 0;

			int count = 0;

			for (int j = i - zoomSmoothRadius; j <= i + zoomSmoothRadius; j++) {
				if (j < 0 || j >= avgCropRects.length) {
					continue;
				}

				x += avgCropRects[j].x;
				y += avgCropRects[j].y;

				w += avgCropRects[j].width;
				h += avgCropRects[j].height;

				count++;
			}

			// count is at least 1 because j == i is always in range. For example, with radius 1
			// and widths 1800, 1820 and 1840, the average is 1820.
			x /= count;
			y /= count;
			w /= count;
			h /= count;

			Rectangle rect = new Rectangle(x, y, w, h);

			cropRects[i] = fixAspectRatio(frameWidth, frameHeight, rect);
		}

		return smallestRect;
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	public Rectangle getSmallestRect() {
		return smallestRect;
	}

	public Rectangle getSmallestRectInCutsections() {
		return calcSmallestRect(job.getOriginalSize().width, job.getOriginalSize().height, true);
	}

	@Override
	public void process(Image2Process image2Process) {
		// A new job reloads the shake part and rebuilds all transforms and rectangles. The filter
		// threads share this filter, so each frame takes the ones of its own part.
		Trans2D[] transforms;
		Rectangle[] cropRects;
		Rectangle smallestRect;
		synchronized (this) {
			if (image2Process.getJob() != this.job) {
				setJob(image2Process.getJob());
			}

			if (!image2Process.getJobParts().getShake().isEnabled() || CvTools.isEmpty(image2Process.getMat())) {
				return;
			}

			setJobPart(image2Process.getJobParts().getShake());
			transforms = this.transforms;
			cropRects = this.cropRects;
			smallestRect = this.smallestRect;
		}


		Size orgSize = image2Process.getMat().size();

		//stabilize the frame
		int frameIndex = image2Process.getFrameIndex();
		// Frames outside the transform list are not stabilized but still go through the size check
		// below.
		if (transforms != null && frameIndex >= 0 && frameIndex < transforms.length) {

			// Transforms and rectangles are in original-size pixels. A mat 960 wide from a 1920
			// original gives 0.5.
			double proportionalScaleFactor = (double) image2Process.getMat().width() / image2Process.getJob()
					.getOriginalSize().width;


			//create right recangle
			Rectangle rectangle = new Rectangle(cropRects[frameIndex]);
			// Adaptive crop uses the per-frame smoothed rectangle. Otherwise every frame uses the
			// common smallest rectangle.
			if (!image2Process.getJobParts().getShake().isAdaptiveCrop())
				rectangle = new Rectangle(smallestRect);

			// Rectangle fields are ints, so each compound multiply truncates. For example, 101 *
			// 0.5 gives 50.
			rectangle.x *= proportionalScaleFactor;
			rectangle.y *= proportionalScaleFactor;
			rectangle.width *= proportionalScaleFactor;
			rectangle.height *= proportionalScaleFactor;

			Mat mat = image2Process.getMat();

			Mat cropped = CvTools.createMat();


			Trans2D transformation = transforms[frameIndex];

			// Only the translation is scaled. The angle does not depend on frame size.
			Mat proportionalAffineMat = new Trans2D(transformation.getX() * proportionalScaleFactor,
					transformation.getY() * proportionalScaleFactor, transformation.getA()).getMat();

			try {
				Imgproc.warpAffine(mat, cropped, proportionalAffineMat, mat.size(), Imgproc.INTER_CUBIC,
						Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
			} catch (Exception anyException) {
				JavaApplication.log(anyException);
				// If warping fails, an unwarped copy is used so the crop step still has a mat.
				cropped = CvTools.clone(mat);
			}

			// Cropping happens only when the rectangle is strictly smaller than the mat in both
			// dimensions.
			if (rectangle != null && rectangle.width < mat.width() && rectangle.height < mat.height()) {

				try {
					cropped = cropped.submat(rectangle.y, rectangle.y + rectangle.height, rectangle.x,
							rectangle.x + rectangle.width);

					//resize back
					if (resizeBack) {
						Mat resized = CvTools.resize(cropped, mat.size());
						CvTools.release(cropped);
						cropped = resized;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			CvTools.release(proportionalAffineMat);

			image2Process.setMat(cropped);

		}

		// The output always ends at the input size, whether or not resizeBack resized it.
		Size newSize = image2Process.getMat().size();

		if (orgSize.width != newSize.width || orgSize.height != newSize.height) {
			image2Process.setMat(CvTools.resize(image2Process.getMat(), orgSize));
		}
	}

	/**
	 * Add a job object to this class
	 *
	 * @param job the job
	 */
	public void setJob(Job job) {
		// The job must be set first because setJobPart reads its original size.
		this.job = job;
		setJobPart(job.getJobParts().getShake());
	}

	/**
	 * Set the job part containing the transformation list and gives all the necessary fields a value to work with.
	 */
	public synchronized void setJobPart(JobPartShake shakePart) {
		// Passing the same instance again returns early, so changes made inside that same part are
		// not picked up.
		if (shakePart == this.shakePart) {
			return;
		}

		this.shakePart = shakePart;

		List<Trans2D> list = this.shakePart.getTransList();


		// The transforms are cleared first. A null list therefore leaves stabilization off, and
		// smallestRect becomes the full frame.
		transforms = null;

		if (list != null) {
			zoomSmoothRadius = this.shakePart.getZoomSmoothRadius();

			double sensitivity = this.shakePart.getSensitivity();
			// Movement sensitivity is 0.4 times the sensitivity. For example, 0.5 gives 0.2.
			double movementSens = sensitivity * 0.4;


			transforms = list.toArray(new Trans2D[list.size()]);

			Trans2D scaleTransformation = new Trans2D(sensitivity * job.getOriginalSize().width,
					sensitivity * job.getOriginalSize().height, movementSens);


			for (int i = 0; i < transforms.length; i++) {
				// Each stored transform is the inverse of the listed one, combined with
				// scaleTransformation.
				Trans2D inverse = transforms[i].inv();

				transforms[i] = new Trans2D(inverse, scaleTransformation);
			}
		}

		smallestRect = calcSmallestRect(job.getOriginalSize().width, job.getOriginalSize().height, false);
	}
}
