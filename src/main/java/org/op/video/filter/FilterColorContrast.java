/*
 * Applies the job's colour settings to one frame in a fixed order: temperature and tint, exposure
 * with shadow and highlight recovery and tinting, saturation and levels in HSV, black and white
 * point remapping, then vignette. Each step reads the colour part from the image's own job parts
 * and works on the Mat left by the step before. Several steps return early on neutral values. An
 * exception stops the chain and is logged, so the steps already run stay applied.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.effects.CvImageAdjustments;
import org.op.opencv.effects.ImageAdjustments;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterColorContrast extends FilterBase {
    /**
     * The helpers are created once per filter in the constructor and reused for every frame.
     */
    private CvImageAdjustments adjustments;
    private ImageAdjustments imageAdjustments;
    private HistogramStretch histogramStretch;

    public FilterColorContrast(JobPart jobPart) {
	super(jobPart);
	adjustments = new CvImageAdjustments();
	imageAdjustments = new ImageAdjustments();
	histogramStretch = new HistogramStretchJavaCompute();
    }

    /**
     * Resolved once at class initialisation, so every instance reports the same label.
     */
    private static final String COMPUTING_TIME_LABEL = JavaApplication.getLabel("ctcolor");

    @Override
    public String getComputingTimeProcess() {
	return COMPUTING_TIME_LABEL;
    }

    @Override
    public void process(Image2Process i2pImage) {
	if (!i2pImage.getJobParts().getColor().isEnabled()) {
	    return;
	}
	if (CvTools.isEmpty(i2pImage.getMat())) {
	    return;
	}
	try {
	    filterTempTint(i2pImage);
	    filterExposureShadowsHighlights(i2pImage);
	    filterSaturationLevels(i2pImage);
	    filterBlackWhitePoint(i2pImage);
	    filterVignette(i2pImage);
	} catch (Exception e) {
	    JavaApplication.log(e);
	}
    }

    private void filterTempTint(Image2Process i2pImage) {
	JobPartColor jobPartColor = i2pImage.getJobParts().getColor();
	if (jobPartColor.getTemp() == 0 && jobPartColor.getTint() == 0) {
	    return;
	}
	int tint = jobPartColor.getTint();
	int temp = jobPartColor.getTemp();
	Mat cImage = i2pImage.getMat();
	adjustments.colorTemp(cImage, temp, tint);
	i2pImage.setMat(cImage);
    }

    private void filterExposureShadowsHighlights(Image2Process image2Process) {
	JobPartColor jobPartColor = image2Process.getJobParts().getColor();
	Mat cImage = image2Process.getMat();
	adjustments.exposure(cImage, jobPartColor.getExposure());
	imageAdjustments.shadowsHighLightsRecovery(cImage, jobPartColor.getShadowRecovery(),
		jobPartColor.getHighlightRecovery());
	imageAdjustments.shadowsHighLightsColor(cImage, jobPartColor.getShadowColorStrength(),
		jobPartColor.getShadowColor(), jobPartColor.getHighlightColorStrength(),
		jobPartColor.getHighlightColor());
    }

    private void filterSaturationLevels(Image2Process image2Process) {
	JobPartColor jobPartColor = image2Process.getJobParts().getColor();
	// Only an all-neutral setting skips the HSV round trip. Changing only the black or white point
	// still runs this step, because both are part of the test and the whole colour part is passed
	// to stretchHistogram.
	if (jobPartColor.getSaturation() == 1.0
		&& jobPartColor.getLevelsLow() == 0.0
		&& jobPartColor.getLevelsMid() == 0.5
		&& jobPartColor.getLevelsHigh() == 1.0
		&& jobPartColor.getBlackPoint() == 0
		&& jobPartColor.getWhitePoint() == 255) {
	    return;
	}
	Mat cImage = image2Process.getMat();
	// In OpenCV's HSV split, channel 1 is saturation and channel 2 is value. Saturation is scaled
	// by the factor and value is stretched, then the channels are merged and converted back to
	// BGR.
	Mat hsvMat = CvTools.convertColorMode(cImage, Imgproc.COLOR_BGR2HSV);
	List<Mat> matList = new ArrayList<>();
	Core.split(hsvMat, matList);
	Mat matS = matList.get(1);
	histogramStretch.multiply(matS, jobPartColor.getSaturation());
	Mat matV = matList.get(2);

	histogramStretch.stretchHistogram(matV, image2Process.getJob(), jobPartColor);
	Core.merge(matList, hsvMat);
	Mat bgrMat = CvTools.convertColorMode(hsvMat, Imgproc.COLOR_HSV2BGR);
	CvTools.release(hsvMat);
	CvTools.release(matList);
	image2Process.setMat(bgrMat);
    }

    private void filterBlackWhitePoint(Image2Process image2Process) {
	JobPartColor jobPartColor = image2Process.getJobParts().getColor();
	Mat cImage = image2Process.getMat();
	int blackPoint = jobPartColor.getBlackPoint();
	int whitePoint = jobPartColor.getWhitePoint();
	// Maps 0..255 linearly onto blackPoint..whitePoint as v/255*(white-black)+black. With 16 and
	// 235, 0 becomes 16 and 255 becomes 235. If white is below black, the range clamps to 0 and
	// every pixel becomes blackPoint. The result is written back into cImage.
	if (blackPoint > 0 || whitePoint < 255) {
	    Mat dstFloat = CvTools.createMat(cImage.rows(), cImage.cols(), CvType.CV_32FC3);
	    cImage.convertTo(dstFloat, dstFloat.type());
	    Core.multiply(dstFloat, new Scalar(1.0 / 255, 1.0 / 255, 1.0 / 255), dstFloat);
	    double rng = Math.max(0, whitePoint - blackPoint);

	    Core.multiply(dstFloat, new Scalar(rng, rng, rng), dstFloat);
	    Core.add(dstFloat, new Scalar(blackPoint, blackPoint, blackPoint), dstFloat);
	    dstFloat.convertTo(cImage, cImage.type());
	    CvTools.release(dstFloat);
	}
    }

    private void filterVignette(Image2Process image2Process) {
	int vignette;
	if ((vignette = image2Process.getJobParts().getColor().getVignette()) != 0) {
	    // Strength is the vignette percent as a fraction. The size passed to vignette is the frame
	    // size times 1.3-0.3*strength, so 50 gives 1.15 (a 1920x1080 frame becomes 2208x1242), and
	    // 100 gives exactly the frame size.
	    double strength = vignette / 100.0;
	    Size size = image2Process.getMat().size();
	    double scale = 1.3 - strength * 0.3;
	    Size newSize = new Size(scale * size.width, scale * size.height);

	    adjustments.vignette(image2Process.getMat(), strength, newSize);
	}
    }
}
