/*
 * Checks the denoise filters on synthetic frames of a flat colour plus Gaussian noise: each output
 * must keep its colour's channel means and have a lower brightness spread than its input. The
 * OpenCL tests skip through Assume when no usable device exists, and direct() runs the same kernel
 * straight on the processor so that an exact match proves the filter took the OpenCL path and not
 * the CPU fallback. setUp builds one shared job from a PNG, and noisePart reconfigures that job's
 * noise part at the start of each test. A multi-frame test feeds an OrderedQueue and reads the
 * filter's output queue until the null end marker.
 */
package org.op.video.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.cuda.CudaProcessor;
import org.op.ocl.lwjgl.DenoiseFrameMat;
import org.op.ocl.lwjgl.ILwjglClProcessor;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Denoise through FilterNoiseSingleFrame (knn2d, or the CPU) and FilterNoiseMultiFrames (knn3d3):
 * every frame keeps its own colour and loses noise. Strength 100 gives the kernels a noise factor
 * of 1 / (100 / 400)^2 = 16.
 */
public class FilterNoiseDenoiseTest {

	/**
	 * A folder for the whole class, holding the PNG from which the shared job is built.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final double STRENGTH = 100;
	/** BGR colours of the test frames. */
	private static final Scalar[] COLOURS = { new Scalar(200, 60, 30), new Scalar(40, 50, 210), new Scalar(60, 190, 70), new Scalar(30, 200, 220) };
	private static Job job;

	@BeforeClass
	public static void setUp() throws Exception {
		AppFixture.app();
		// A fixed seed makes Core.randn give the same noise from run to run, as long as the calls
		// come in the same order.
		Core.setRNGSeed(7);
		File png = new File(tmp.getRoot(), "frame.png");
		// The PNG only gives JobFactory a file to build the job from.
		Imgcodecs.imwrite(png.getPath(), noisy(COLOURS[0]));
		job = JobFactory.getJob(png.getPath());
	}

	private static Mat noisy(Scalar bgr) {
		// A signed 16-bit matrix lets negative noise go below zero before convertTo saturates: 30
		// plus -40 becomes 0 rather than wrapping to 246.
		Mat mat = new Mat(120, 160, CvType.CV_16SC3, bgr);
		Mat noise = new Mat(mat.size(), mat.type());
		// Zero-mean noise with a standard deviation of 15, added to every channel.
		Core.randn(noise, 0, 15);
		Core.add(mat, noise, mat);
		mat.convertTo(mat, CvType.CV_8UC3);
		return mat;
	}

	/** Per channel: mean and standard deviation. */
	private static double[][] stats(Mat mat) {
		MatOfDouble mean = new MatOfDouble(), sd = new MatOfDouble();
		// For a three-channel Mat, meanStdDev yields one mean and one deviation per channel.
		Core.meanStdDev(mat, mean, sd);
		return new double[][] { mean.toArray(), sd.toArray() };
	}

	/** Each channel keeps its mean; the brightness noise drops below sdFactor of the input's. */
	private static void assertDenoised(Scalar bgr, Mat in, Mat out, double sdFactor) {
		assertEquals(CvType.CV_8UC3, out.type());
		double[][] sOut = stats(out);
		for (int c = 0; c < 3; c++) {
			// Denoising must not shift any channel's mean by more than 4 from the colour the frame
			// was built with.
			assertEquals("channel " + c, bgr.val[c], sOut[0][c], 4);
		}
		// The grey spread measures the noise left; with a factor of 0.5, an input spread of 10
		// must fall below 5.
		double sdIn = stats(gray(in))[1][0], sdOut = stats(gray(out))[1][0];
		assertTrue("sd " + sdIn + " -> " + sdOut, sdOut < sdIn * sdFactor);
	}

	private static Mat gray(Mat bgr) {
		Mat gray = new Mat();
		Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
		return gray;
	}

	private static JobPartNoise noisePart(String device) {
		// This changes the shared job's part, so every test sets the device it needs before it
		// runs any filter.
		JobPartNoise noise = job.getJobParts().getNoise();
		noise.setEnabled(true);
		noise.setStrength(STRENGTH);
		noise.setDenoiseDevice(device);
		return noise;
	}

	private static String oclDevice() throws Exception {
		ILwjglClProcessor processor = LwjglClProcessor.getInstance();
		// A failed assumption skips the test rather than failing it.
		Assume.assumeTrue("no LWJGL natives or OpenCL device", processor.isOpenClEnabled());
		String device = processor.getDeviceNames().get(0);
		// The single-frame test also needs this check, since it shares the same device choice.
		Assume.assumeTrue(DenoiseLwjglSupport.isSupportedMultiFrames(device));
		return device;
	}

	/** The knn kernel run directly, to tell the OpenCL path from the CPU fallback. */
	private static Mat direct(String kernel, Object[] params, String device, Mat... bgr) throws Exception {
		DenoiseFrameMat[] frames = new DenoiseFrameMat[bgr.length];
		for (int i = 0; i < bgr.length; i++) {
			Mat rgba = new Mat();
			// The kernels take RGBA frames, so each BGR input is converted before it is wrapped.
			Imgproc.cvtColor(bgr[i], rgba, Imgproc.COLOR_BGR2RGBA);
			frames[i] = new DenoiseFrameMat(rgba, "direct", i);
		}
		return LwjglClProcessor.getInstance().process(frames, params, FilterDenoiseSingleOcl.OCL_KERNEL_FILE, kernel, device, false);
	}

	@Test
	public void singleFrameKnn2dOnOpenCl() throws Exception {
		String device = oclDevice();
		JobPartNoise noise = noisePart(device);
		assertEquals(device, noise.getDenoiseDevice());
		Mat in = noisy(COLOURS[1]);
		// The clone keeps the noisy original for the statistics and for the direct kernel run.
		Image2Process i2p = new Image2Process(0, 0, in.clone(), job);
		new FilterNoiseSingleFrame(noise).process(i2p);

		assertDenoised(COLOURS[1], in, i2p.getMat(), 0.5);
		Object[] params = new FilterDenoiseSingleOcl(STRENGTH).getKernelAdditionalParams(0.02f, 0.79f);
		// A NORM_INF of 0 means every value matches the direct knn2d run exactly, given the
		// parameters the filter is expected to pass.
		assertEquals(0, Core.norm(i2p.getMat(), direct("knn2d", params, device, in), Core.NORM_INF), 0);
	}

	/**
	 * Four frames of different colours: the first goes through knn2d, the middle ones through
	 * knn3d3 over their neighbours, the last one (too few frames left) through the CPU; each comes
	 * out in its own colour, in order.
	 */
	@Test
	public void multiFramesKnn3d3OnOpenCl() throws Exception {
		String device = oclDevice();
		noisePart(device);
		OrderedQueue in = new OrderedQueue();
		List<Mat> inputs = new ArrayList<>();
		for (int i = 0; i < COLOURS.length; i++) {
			inputs.add(noisy(COLOURS[i]));
			// Each frame gets index i, which the output order is checked against.
			in.add(new Image2Process(i, i, inputs.get(i).clone(), job));
		}
		// Marks the end of the input, so the filter can finish its last frame and then emit null.
		in.setFinished();
		FilterNoiseMultiFrames filter = new FilterNoiseMultiFrames(in, STRENGTH, device);
		filter.begin();

		Object[] params3d = new FilterDenoiseSingleOcl(STRENGTH).getKernelAdditionalParams(0.1f, 0.1f);
		for (int i = 0; i < COLOURS.length; i++) {
			// take blocks until the filter emits the next frame.
			Image2Process out = (Image2Process) filter.getOutQueue().take();
			assertNotNull("frame " + i, out);
			assertEquals(i, out.getIndex());
			// The last frame goes through the CPU path and only has to beat a looser bound of 0.9.
			assertDenoised(COLOURS[i], inputs.get(i), out.getMat(), i == COLOURS.length - 1 ? 0.9 : 0.5);
			if (i == 1 || i == 2) {
				// Each middle frame must equal knn3d3 run on its untouched neighbours, i-1 and
				// i+1, together with itself.
				Mat expected = direct("knn3d3", params3d, device, inputs.get(i - 1), inputs.get(i), inputs.get(i + 1));
				assertEquals("frame " + i, 0, Core.norm(out.getMat(), expected, Core.NORM_INF), 0);
			}
			if (i == 3) {
				// The CPU denoiser is given a clone, so its result can be compared with the
				// filter's output value by value.
				Mat cpu = new FilterDenoiseSingleCpu(STRENGTH).denoise(inputs.get(i).clone(), out);
				assertEquals("frame " + i, 0, Core.norm(out.getMat(), cpu, Core.NORM_INF), 0);
			}
		}
		// After the last frame, the output queue yields the null end marker.
		assertNull(filter.getOutQueue().take());
	}

	@Test
	public void singleFrameOnCpuWithoutCuda() throws Exception {
		// Skipped where the NVIDIA device node exists, since CUDA could then be used instead of
		// the CPU.
		Assume.assumeFalse("NVIDIA driver present", new File("/dev/nvidiactl").exists());
		assertFalse(CudaProcessor.isCudaCapable());

		JobPartNoise noise = noisePart("cpu");
		Mat in = noisy(COLOURS[2]);
		Image2Process i2p = new Image2Process(0, 0, in.clone(), job);
		new FilterNoiseSingleFrame(noise).process(i2p);
		// The CPU path is held to the looser bound of 0.9.
		assertDenoised(COLOURS[2], in, i2p.getMat(), 0.9);
	}

	/** The 7-frame CPU denoiser emits every frame, also those still waiting for a full window when the input ends. */
	@Test
	public void multiFramesCpuEmitsLastFrames() throws Exception {
		noisePart("cpu");
		AtomicBoolean ended = new AtomicBoolean();
		List<QueueElement> out = new CopyOnWriteArrayList<>();
		// This subclass has no input queue: it reports the input as done only once ended is set,
		// and it collects emitted frames in a list that the test thread polls.
		FilterNoiseMultiFrames multiFrames = new FilterNoiseMultiFrames(null, STRENGTH, "cpu") {
			@Override
			public boolean isInQueueProcessed() {
				return ended.get();
			}

			@Override
			public boolean addToOutQueue(QueueElement element) {
				return out.add(element);
			}
		};
		FilterDenoiseMultiCpu denoiser = new FilterDenoiseMultiCpu(STRENGTH, multiFrames);
		// Five frames are fewer than the seven-frame window, so a full window never forms.
		for (int i = 0; i < 5; i++) {
			denoiser.denoise(new Image2Process(i, i, noisy(COLOURS[0]), job));
		}
		// Signals the end of input, after which the waiting frames must still be emitted.
		ended.set(true);
		// Waits up to 100 × 50 ms = 5 s for all five frames.
		for (int t = 0; t < 100 && out.size() < 5; t++) {
			Thread.sleep(50);
		}
		assertEquals(5, out.size());
	}
}
