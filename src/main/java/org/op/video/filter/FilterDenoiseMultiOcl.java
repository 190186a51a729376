/*
 * Temporal denoise through OpenCL. Frames are buffered as RGBA with their file name and frame
 * index, and a background run sends the oldest three to the knn3d3 kernel. The first frame, and
 * frames after input is exhausted, are denoised alone. When the OpenCL call returns nothing, a
 * static flag switches every instance to CPU single-frame denoise of the window's middle frame.
 * processQueued is synchronized and slides the shared queue by one per run.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.ocl.lwjgl.DenoiseFrameMat;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FilterDenoiseMultiOcl extends FilterDenoise {

    private ConcurrentLinkedQueue<DenoiseFrameMat> frames = new ConcurrentLinkedQueue<>();
    private float strength;
    private final FilterNoiseMultiFrames multiFrames;
    private static boolean oclFailed = false;
    /**
     * Refreshed from the job part on each denoise call and read later by denoiseOcl on the worker
     * thread.
     */
    private String denoiseDevice = "";

    public FilterDenoiseMultiOcl(double strength, FilterNoiseMultiFrames multiFrames) {
	this.strength = (float) strength;
	this.multiFrames = multiFrames;
    }

    @Override
    public void denoise(Image2Process i2pImage) {
	Mat mat = i2pImage.getMat();

	int row = mat.rows();
	int col = mat.cols();
	int type = mat.type();
	try {
	    denoiseDevice = i2pImage.getJobParts().getNoise().getDenoiseDevice();

	    double errorProbability = 0.05;
	    RandomError.exception(errorProbability);
	    mat = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2RGBA);
	    // Waits before adding while more than five frames are buffered, which bounds the queue's
	    // growth.
	    while (frames.size() > 5) {
		ThreadTools.sleep(50);
	    }
	    frames.add(new DenoiseFrameMat(mat, i2pImage.getJob().getFileName(), i2pImage.getFrameIndex()));
	    if (i2pImage.getIndex() > 0 && !multiFrames.isInQueueProcessed()) {
		NpThreadPool.getInstance().getExecutor(getClass().getName() + "_innerprocess_" + hashCode(), 1)
			.execute(new Runnable() {

			    @Override
			    public void run() {
				processQueued(i2pImage);

			    }
			});
	    } else {
		new FilterDenoiseSingleOcl(strength).denoise(i2pImage);
		multiFrames.addToOutQueue(i2pImage);
	    }

	    // Waits up to 100 sleeps for the worker to bring the queue down to three frames, then
	    // returns either way.
	    int timeout = 100;
	    while (frames.size() > 3 && timeout > 0) {
		ThreadTools.sleep();

		timeout--;
	    }

	} catch (Exception e) {
	    JavaApplication.log(e);

	    // On failure the frame is still forwarded, now holding a new Mat of the original size and
	    // type.
	    Mat dst = CvTools.createMat(row, col, type);

	    i2pImage.setMat(dst);

	    multiFrames.addToOutQueue(i2pImage);
	}
    }

    private Mat denoiseOcl(DenoiseFrameMat[] frameMat) {
	try {
	    // These hardness and kD values differ from the single-frame call. Radius and scaled
	    // strength come from a FilterDenoiseSingleOcl with the same strength, so the radius is 11
	    // and the strength is divided by 400.
	    float hardness = 0.1f;
	    float kD = 0.1f;
	    Object[] additionalParamsBase = new FilterDenoiseSingleOcl(strength).getKernelAdditionalParams(hardness,
		    kD);

	    return LwjglClProcessor.getInstance().process(frameMat, additionalParamsBase, FilterDenoiseSingleOcl.OCL_KERNEL_FILE, "knn3d3",
		    denoiseDevice, true);
	} catch (Exception e) {
	    // null makes the caller fall back to the CPU for this frame.
	    return null;
	}
    }

    private Mat denoiseCpuSingle(Image2Process i2pImage, Mat mat) {
	// The clone is taken first because the input is released. If the CPU path throws, the clone
	// becomes both the image and the result.
	Mat dst = CvTools.clone(mat);
	try {
	    Mat denoised = new FilterDenoiseSingleCpu(strength).denoise(mat, i2pImage);
	    CvTools.release(mat);
	    CvTools.release(dst);
	    return denoised;
	} catch (Exception e) {
	}
	i2pImage.setMat(dst);
	return dst;

    }

    private synchronized void processQueued(Image2Process i2pImage) {
	if (multiFrames.isCancelled()) {
	    return;
	}
	// The loop body is empty; the wait happens inside ThreadTools.sleep(). It ends when sleep
	// returns false, when three frames are buffered, on cancel, at end of input, or once denoise
	// is no longer required.
	while (multiFrames.isDenoiseRequired() && frames.size() < 3 && !multiFrames.isCancelled()
		&& !multiFrames.isInQueueProcessed() && ThreadTools.sleep()) {
	}
	// With fewer than 3 frames this frame is denoised alone so it is still emitted; the oldest
	// buffered frame is dropped to slide the window.
	if (frames.size() < 3) {
	    // With no frames buffered, the image is not forwarded from this path.
	    if (frames.size() > 0) {
		DenoiseFrameMat dFrame = frames.poll();
		CvTools.release(dFrame.matRgba);
		Mat dst = denoiseCpuSingle(i2pImage, i2pImage.getMat());
		i2pImage.setMat(dst);
		multiFrames.addToOutQueue(i2pImage);
	    }
	    return;
	}
	// applying the denoise
	Mat dst = null;
	long t1 = System.currentTimeMillis();
	List<DenoiseFrameMat> frameMats = new ArrayList<>();
	frameMats.addAll(frames);
	DenoiseFrameMat[] frameInput = new DenoiseFrameMat[3];
	for (int i = 0; i < 3; i++) {
	    frameInput[i] = frameMats.get(i);
	}
	// Images with no output count are forwarded unchanged but still slide the window.
	if (i2pImage.getOutputMultiplyCount() > 0) {
	    if (!oclFailed) {
		try {
		    dst = denoiseOcl(frameInput);
		} catch (Exception e) {
		    JavaApplication.log(e);
		    dst = null;
		}
	    }
	    if (dst != null) {
		i2pImage.setMat(dst);
	    } else {
		// Logged only on the first failure. After that, oclFailed skips OpenCL for every instance.
		if (!oclFailed) {
		    JavaApplication.log("oclProcessException in FilterDenoiseMultiOcl, fallback to CPU single");
		}
		oclFailed = true;

		// The CPU fallback denoises the middle frame of the window, as BGR.
		dst = denoiseCpuSingle(i2pImage, CvTools.convertColorMode(frameInput[1].matRgba, Imgproc.COLOR_RGBA2BGR));
		i2pImage.setMat(dst);
	    }
	}
	DenoiseFrameMat dFrame = frames.poll();
	dFrame.matRgba.release();
	System.gc();
	long t2 = System.currentTimeMillis();
	multiFrames.addToOutQueue(i2pImage);
	// Measures window selection, denoise and release, recorded under the shared denoise label.
	i2pImage.setComputingTime(FilterDenoise.COMPUTINGTIME, t2 - t1);

    }

    @Override
    public boolean isAsync() {
	return true;
    }

    @Override
    public void setStrength(double strength) {
	this.strength = (float) strength;

    }
}
