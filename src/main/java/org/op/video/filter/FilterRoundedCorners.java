package org.op.video.filter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * This class rounds the corners of the image matrix and replaces them (hard corners) with a fixed color
 */
public class FilterRoundedCorners extends FilterBase {

	private static final String computingTimeLabel = JavaApplication.getLabel("ctroundcorners");

	/**
	 * The mask is cached and rebuilt only when the frame size or the radius changes.
	 */
	private float[] mask = null;
	private int maskWidth = -1;
	private int maskHeight = -1;
	private double maskRadius = -1;

	/**
	 * Construct a rounded corners filter
	 *
	 * @param jobPart that this filter will process
	 */
	public FilterRoundedCorners(JobPart jobPart) {
		super(jobPart);
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {

		JobPartRoundedCorners jobPartRoundedCorners = (JobPartRoundedCorners) getJobPart();

		if (!jobPartRoundedCorners.isEnabled() || CvTools.isEmpty(image2Process.getMat())
			|| jobPartRoundedCorners.getRadius() < 0.001) {
			return;
		}


		Mat image = image2Process.getMat();

		if (mask == null || maskHeight != image.height() || maskWidth != image.width() || maskRadius != jobPartRoundedCorners.getRadius()) {

			// The radius is a fraction of the shorter side. For example, 0.05 on a 1920x1080 frame
			// gives 54 px. fillRoundRect uses it as the arc diameter.
			int radius = (int) (jobPartRoundedCorners.getRadius() * Math.min(image.width(), image.height()));

			// If the radius truncates to 0, no mask is built and no size is recorded, so the next
			// frame tries again.
			if (radius != 0) {
				// draw the rounded rectangle and turn it into a mask
				BufferedImage bufferedImage = new BufferedImage(image.width(), image.height(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D tmp = (Graphics2D) bufferedImage.getGraphics();
				tmp.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The frame is filled white and the rounded rectangle is drawn black on top, so
				// only the corner areas outside the arcs stay white.
				tmp.setColor(Color.white);
				tmp.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
				tmp.setColor(Color.black);
				tmp.fillRoundRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), radius, radius);
				Mat mat = CvTools.getMat(bufferedImage);

				mask = new MaskMaker().getMask(mat);

				CvTools.release(mat);

				maskHeight = image.height();
				maskWidth = image.width();
				maskRadius = jobPartRoundedCorners.getRadius();
			}
		}

		Color backgroundColor = jobPartRoundedCorners.getColor();
		// The background color is blended at full opacity through the corner mask.
		new ImageBlending().normal(image, backgroundColor, null, 1.0F, mask);
	}
}
