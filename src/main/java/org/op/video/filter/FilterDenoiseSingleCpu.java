/*
 * Single-frame denoise on the CPU: converts to Lab, smooths only the lightness channel with a
 * bilateral filter, and converts back to BGR. The OpenCL filters also use the Mat overload as
 * their fallback.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FilterDenoiseSingleCpu extends FilterDenoise {

    private int radius;

    public FilterDenoiseSingleCpu(double strength) {
	setStrength(strength);
    }

    @Override
    public void denoise(Image2Process i2pImage) {
	if (i2pImage.getOutputMultiplyCount() <= 0) {
	    return;
	}
	if (!i2pImage.getJobParts().getNoise().isEnabled()) {
	    return;
	}

	i2pImage.setMat(denoise(i2pImage.getMat(), i2pImage));

    }

    /**
     * Releases the passed Mat after Lab conversion, so callers must not use it afterwards; if an
     * exception occurs, the untouched clone is returned. A scaled radius of 4 becomes 5, giving
     * diameter 5 and sigma 3. A scaled radius of 60 becomes 61, giving diameter 25 and sigma 30.
     */
    public Mat denoise(Mat mat, Image2Process i2pImage) {
	int scaledRadius = getScaledRadius(radius, i2pImage);
	Mat dst = CvTools.clone(mat);

	try {
	    scaledRadius = MathTools.clamp((scaledRadius / 2 << 1) + 1, 1, 99);

	    Mat labMat = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2Lab);
	    CvTools.release(mat);

	    List<Mat> labChannels = new ArrayList<>();
	    Core.split(labMat, labChannels);
	    mat = labChannels.get(0);

	    Mat denoised = CvTools.createMat();
	    int sigma = Math.max(3, scaledRadius / 2);
	    Imgproc.bilateralFilter(mat, denoised, Math.min(scaledRadius, 25), sigma, sigma);
	    labChannels.remove(mat);
	    labChannels.add(0, denoised);
	    Core.merge(labChannels, labMat);
	    CvTools.release(dst);
	    dst = CvTools.convertColorMode(labMat, Imgproc.COLOR_Lab2BGR);

	    CvTools.release(labMat);
	    CvTools.release(labChannels);
	    CvTools.release(denoised);

	} catch (Exception e) {
	    JavaApplication.log(e);
	}

	return dst;
    }

    @Override
    public boolean isAsync() {
	return false;
    }

    /**
     * inject the strength of the filter
     * 
     * @param strength
     */
    @Override
    public void setStrength(double strength) {
	// Truncates strength*4 and makes it odd, so 1.5 gives 6 and then 7.
	radius = (int) (strength * 4);

	radius = (radius / 2 << 1) + 1;
    }

}
