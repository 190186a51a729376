/*
 * Runs CUDA image filters end to end on local files: each method loads one or more images and
 * hands them, with a kernel file, an entry-point name and scalar arguments, to the CudaProcessor
 * singleton through processImages, which writes the result as a JPEG. Nothing is asserted, so a
 * method passes unless an exception escapes. Each method returns early when the machine reports no
 * CUDA capability. Scalar arguments travel as single-element arrays wrapped in JCuda Pointers.
 */
package org.op.cuda.test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jcuda.Pointer;

import org.junit.Test;
import org.op.cuda.CudaProcessor;
import org.op.tools.application.OsTools;
import org.op.tools.misc.ImageTools;

public class TestJCudaKnnNlm
{
	/**
	 * Reads every input path with ImageIO into a same-length array, so the images reach process in
	 * the order given; ImageIO.read yields null for a file it cannot decode rather than throwing.
	 * The result of process is saved as a JPEG at output.
	 */
	private static void processImages(String[] inputs, String output, String kernelFile, String functionName, Pointer[] otherParams) throws IOException {
		BufferedImage[] bis = new BufferedImage[inputs.length];
		for(int i = 0; i < bis.length; i++) {
			bis[i] = ImageIO.read(new File(inputs[i]));
		}
		BufferedImage biOut = CudaProcessor.getInstance().process(bis, kernelFile, functionName, otherParams, true);
		ImageTools.saveJpeg(biOut, output);
	}

	@Test
	public void testCopy() throws IOException {

		// Printing and returning lets the test pass on a machine without CUDA instead of failing
		// inside the processor.
		if(!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		String kLoc = "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/copy_kernel.cu";
		String fnc = "Copy";
		String input = "E:/Dev/_tests/cuda/lena1024color_pale.png";
        String output = "E:/Dev/_tests/cuda/lena1024color_pale_copy.jpg";

        // On macOS only the image paths are replaced; kLoc keeps its value.
        if (OsTools.isOsMac()) {
            input = "/Users/dev/Desktop/test lqd/cuda/20131127-0163 Kopie.jpg";
            output = "/Users/dev/Desktop/test lqd/cuda/20131127-0163 Kopie_copy.jpg";
        }

		// Passes null as otherParams, so no scalar arguments are built for the Copy entry point.
		processImages(new String[] {input}, output, kLoc, fnc, null);
	}

	@Test
	public void testKnn() throws IOException
	{
		if(!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		String fnc = "KNN";
		String output;
		String input = "E:/Dev/_tests/cuda/caveframe.jpg";

		// KNN settings

		final float h = 0.02f;

		final float sddTimes2 = 0.79f;
		final float invDivisorSq = 9.765625f; // =~ 1/0.102400

		final float tau = 0.2f;

		// One run for each value of i from 1 to 7, giving seven outputs named by i; every other
		// scalar stays fixed, so the images differ only in the first argument.
		for(int i = 1; i <= 7; i++) {

			String fKernel = "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/knn_kernel64.ptx";
			output = "E:/Dev/_tests/cuda/caveframe_knn_r" + i + ".jpg";

			processImages(new String[] {input}, output, fKernel, fnc,
					new Pointer[] {
					Pointer.to(new int[] {i}),
					Pointer.to(new float[] {h}),
					Pointer.to(new float[] {sddTimes2}),
					Pointer.to(new float[] {invDivisorSq}),
					Pointer.to(new float[] {tau})
					});
		}

	}

	@Test
	public void testKnn_3d() throws IOException
	{
		if(!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		String fileCu = "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/knn_3d_kernel.cu";
		String fnc = "KNN_3D";
		String output;
		String input = "E:/Dev/_tests/cuda/caveframe.jpg";

		// KNN settings
		final float tau = 0.2f;

		final float h = 0.02f;

		final float sddTimes2 = 0.79f;

		// i takes 1, 5 and 9; for each i, sigma steps by 0.05 from 0.05 up to about 0.4, and float
		// accumulation decides whether the last step lands at or just past 0.4.
		for(int i = 1; i <= 10; i+=4) {

			for(float sigma = 0.05f; sigma <= 0.4f; sigma+=0.05f) {

				// The fourth argument is 1/(sigma*sigma), about 400 at sigma 0.05; the file name
				// embeds the float's string form of sigma, which can carry rounding digits.
				output = "E:/Dev/_tests/cuda/caveframe_knn3d5_r" + i + "s" + sigma + ".jpg";

				// the same frame five times as a temporal neighbourhood
				processImages(new String[] {
						input, input, input, input, input
				}, output, fileCu, fnc,
						new Pointer[] {
						Pointer.to(new int[] {i}),
						Pointer.to(new float[] {h}),
						Pointer.to(new float[] {sddTimes2}),
						Pointer.to(new float[] {1f/(sigma*sigma)}),
						Pointer.to(new float[] {tau})
						}
				);

			}
		}
	}

	public void testNlm() throws IOException {

		if(!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		String output;
		String input = "E:/Dev/_tests/cuda/20110423_0502 - Kopie.jpg";

		// NLM settings
		final int r = 3; //neighborhood
		final int R = 3; //comparison
		final float h = 0.1f;

		final float sddTimes2 = 0.4756242f;
		final float refRatio = 0.1f;

		final float tau = 0.2f;

		String fKernel = "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/nlm_kernel.cu";
		String fnc = "NLM";
		output = "E:/Dev/_tests/cuda/20110423_0502 - Kopie_nlm.jpg";

		// NLM receives r before R, then h, refRatio, sddTimes2 and tau; testNlm2 passes R before r
		// to NLM2, so each array follows its own entry point's order.
		processImages(new String[] {input}, output, fKernel, fnc,
			new Pointer[] {
			Pointer.to(new int[] {r}),
			Pointer.to(new int[] {R}),
			Pointer.to(new float[] {h}),
			Pointer.to(new float[] {refRatio}),
			Pointer.to(new float[] {sddTimes2}),
			Pointer.to(new float[] {tau})
		});

	}

	@Test
	public void testNlm2() throws IOException {

		if(!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		String output;
		String input = "E:/Dev/_tests/cuda/caveframe.jpg";
		String fKernel;
		String fnc = "NLM2";

		// NLM settings
		for(int R = 1; R <= 3; R+=2) {
			// R takes 1 and 3 and r runs 1 to 8, giving sixteen runs whose file names encode both
			// values; the other settings are fixed.
			for(int r = 1; r <= 8; r++) {

				final float h = 0.1f;

				final float sddTimes2 = 0.4756242f;
				final float refRatio = 0.1f;

				final float tau = 0.2f;

				fKernel = "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/nlm2_kernel64.ptx";
				output = "E:/Dev/_tests/cuda/caveframe_nlm2_r" + R + "w" + r + ".jpg";

				processImages(new String[] {input}, output, fKernel, fnc,
						new Pointer[] {
						Pointer.to(new int[] {R}),
						Pointer.to(new int[] {r}),
						Pointer.to(new float[] {h}),
						Pointer.to(new float[] {refRatio}),
						Pointer.to(new float[] {sddTimes2}),
						Pointer.to(new float[] {tau})
						});
			}
		}
	}

	@Test
	public void testNlm2_3d() throws IOException {

		if(!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		String output;
		String input = "E:/Dev/_tests/cuda/caveframe.jpg";

		// NLM settings
		final int R = 1; //comparison
		final float h = 0.02f;

		final float sddTimes2 = 0.79f;
		final float invDivisorSq = 9.765625f; //~1/0.102400

		final float tau = 0.2f;

		String fKernel = "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/nlm2_3d_kernel.cu";
		String fnc = "NLM2_3D";
		output = "E:/Dev/_tests/cuda/caveframe_nlm2_3d.jpg";

		// Five copies of one frame go in, with R of 1 and the same h, sddTimes2, invDivisorSq and
		// tau as testKnn, producing a single output.
		processImages(new String[] {
				input, input, input, input, input
		}, output, fKernel, fnc,
			new Pointer[] {
			Pointer.to(new int[] {R}),
			Pointer.to(new float[] {h}),
			Pointer.to(new float[] {sddTimes2}),
			Pointer.to(new float[] {invDivisorSq}),
			Pointer.to(new float[] {tau})
		});

	}
}
