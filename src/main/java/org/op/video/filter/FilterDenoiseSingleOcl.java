/*
 * Single-frame OpenCL denoise: converts the frame to RGBA, runs the knn2d kernel through
 * LwjglClProcessor on the job's chosen device, and replaces the image with the result. After any
 * failure, a static flag sends every instance to the CPU bilateral denoise instead.
 */
package org.op.video.filter;

import org.op.ocl.lwjgl.DenoiseFrameMat;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FilterDenoiseSingleOcl extends FilterDenoiseSingleGpu {
    public final static String OCL_KERNEL_FILE = "/org/op/ocl/kernels/denoise.cl";
    private static boolean oclFailed = false;

    public FilterDenoiseSingleOcl(double strength) {
	super(strength);
    }

    @Override
    public void denoise(Image2Process i2pImage) {
	float hardness = 0.02f;
	float kD = 0.79f;
	denoise(i2pImage, OCL_KERNEL_FILE, "knn2d", hardness, kD);
    }

    @Override
    protected void denoise(Image2Process i2pImage, String kernelFile, String kernelMethod, float hardness, float kD) {
	Mat mat = i2pImage.getMat();
	Object[] additionalParams = getKernelAdditionalParams(hardness, kD);
	Mat dst = null;
	if (!oclFailed) {
	    try {
		// convert to RGBA
		Mat inMat = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2RGBA);
		DenoiseFrameMat[] frames = new DenoiseFrameMat[] {
			new DenoiseFrameMat(inMat, i2pImage.getJob().getFileName(), i2pImage.getFrameIndex()) };
		dst = LwjglClProcessor.getInstance().process(frames, additionalParams, kernelFile, kernelMethod,
			i2pImage.getJobParts().getNoise().getDenoiseDevice(), false);
	    } catch (Exception e) {
		oclFailed = true;
		JavaApplication.log(e);
	    }
	}
	if (dst != null) {
	    // The original Mat is released only when the kernel result replaces it.
	    CvTools.release(mat);

	    i2pImage.setMat(dst);
	} else {
	    // Once OpenCL has failed, this log is written on every call.
	    JavaApplication.log("oclProcessException in FilterDenoiseSingleOcl, fallback to CPU single");
	    oclFailed = true;

	    try {
		// Passes the strength field rather than getStrength(), which here divides by 400.
		i2pImage.setMat(
			new FilterDenoiseSingleCpu(strength).denoise(i2pImage.getMat(), i2pImage));

	    } catch (Exception e) {
		JavaApplication.log(e);
	    }
	}
    }

    @Override
    public Object[] getKernelAdditionalParams(float hardness, float kD) {
	// Argument order is radius, hardness, kD, inverse squared strength, weight. A strength of 40
	// scales to 0.1 and gives 100.
	return new Object[] { getRadius(), hardness, kD, 1 / (getStrength() * getStrength()), 0.2f };
    }

    @Override
    protected String getKernelFile() {
	return OCL_KERNEL_FILE;
    }

    @Override
    protected String getKernelMethod() {
	return "knn2d";
    }

    @Override
    protected int getRadius() {
	// The kernel radius is a constant 11 here.
	return 11;
    }

    @Override
    protected float getStrength() {
	return super.getStrength() / 400f;
    }

    @Override
    public boolean isAsync() {
	return false;
    }
}
