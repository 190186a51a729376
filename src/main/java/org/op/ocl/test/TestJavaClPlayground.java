/*
 * Manual JavaCL experiments run as JUnit tests. They list platforms and devices, add two float
 * vectors, copy an image and run denoise kernels on images read from local files, then print the
 * results or save them as PNGs. getInfoMethods and getPlatformInfo collect device properties by
 * reflection over InfoName-annotated getters. runKernel is the shared path for the image kernels:
 * it converts the inputs to ARGB, uploads them as 2D images, runs the named kernel with fixed
 * scalar arguments, reads back the output and releases the OpenCL objects. The tests need an
 * OpenCL device, and they need the referenced image files to exist.
 */
package org.op.ocl.test;

import com.nativelibs4java.opencl.CLBuffer;
import com.nativelibs4java.opencl.CLContext;
import com.nativelibs4java.opencl.CLDevice;
import com.nativelibs4java.opencl.CLEvent;
import com.nativelibs4java.opencl.CLException;
import com.nativelibs4java.opencl.CLImage2D;
import com.nativelibs4java.opencl.CLKernel;
import com.nativelibs4java.opencl.CLMem;
import com.nativelibs4java.opencl.CLPlatform;
import com.nativelibs4java.opencl.CLProgram;
import com.nativelibs4java.opencl.CLQueue;
import com.nativelibs4java.opencl.InfoName;
import com.nativelibs4java.opencl.JavaCL;
import com.nativelibs4java.util.IOUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.bridj.Pointer;
import org.junit.Test;
import org.op.ocl.javacl.OpenCLProcessor;
import org.op.tools.misc.ImageTools;
import org.op.tools.misc.StringTools;

public class TestJavaClPlayground {
	
	/**
	 * Maps each InfoName value to the public getter that carries it. The TreeMap keeps the keys
	 * sorted, so printed info is ordered by name, and a later method with the same name replaces
	 * an earlier one.
	 */
	private static Map<String, Method> getInfoMethods(final Class<?> cls) {
		final Map<String, Method> methods = new TreeMap<String, Method>();
		for (final Method method : cls.getMethods()) {
			final InfoName infoName = method.getAnnotation(InfoName.class);
			if (infoName != null)
				methods.put(infoName.value(), method);
		}
		return methods;
	}
	
	/**
	 * Returns one map per device. Each map starts as a copy of the platform's properties and is
	 * then overlaid with the device's properties, so a device key that equals a platform key
	 * overwrites it.
	 */
	private static List<Map<String, Object>> getPlatformInfo(final CLPlatform platform) {
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		
		try {
			final Map<String, Method> platformInfoMethods = getInfoMethods(CLPlatform.class);
			final Map<String, Method> devInfoMethods = getInfoMethods(CLDevice.class);
			final Map<String, Object> info = new TreeMap<String, Object>();
			for (final Map.Entry<String, Method> e : platformInfoMethods.entrySet()) {
				try {
					info.put(e.getKey(), e.getValue().invoke(platform));
				} catch (final InvocationTargetException ex) {
					// An unsupported platform property is recorded as n/a. Any other failure is
					// rethrown to the outer handler, which prints it and returns the still-empty
					// list, because no device has been visited yet.
					if (ex.getCause() instanceof UnsupportedOperationException)
						info.put(e.getKey(), "n/a");
					else
						throw ex;
				}
			}
			for (final CLDevice device : platform.listAllDevices(false)) {
				final Map<String, Object> deviceInfo = new TreeMap<String, Object>(info);
				for (final Map.Entry<String, Method> e : devInfoMethods.entrySet()) {
					try {
						deviceInfo.put(e.getKey(), e.getValue().invoke(device));
					} catch (final InvocationTargetException ex) {
						// Unlike the platform loop, any other device failure is only printed and
						// that key is left out, so the device's remaining properties still appear.
						if (ex.getCause() instanceof UnsupportedOperationException)
							deviceInfo.put(e.getKey(), "n/a");
						else
							System.out.println("ex: " + ex.getMessage());
					}
				}				
				result.add(deviceInfo);
			}
		} catch (final Throwable ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
		
	/**
	 * Every input is assumed to have the first image's size, because that size sets both the
	 * output image and the two-dimensional work range.
	 */
	private BufferedImage runKernel(BufferedImage[] inputs, final String programName,
			final String kernelName) throws IOException {
		
		// inputs is modified in place: any entry that is not TYPE_INT_ARGB is replaced by an ARGB
		// copy drawn onto a new image before upload.
		for (int i = 0; i < inputs.length; i++) {
			if (inputs[i].getType() != BufferedImage.TYPE_INT_ARGB) {
				final BufferedImage bi = new BufferedImage(inputs[i].getWidth(),
						inputs[i].getHeight(), BufferedImage.TYPE_INT_ARGB);
				bi.getGraphics().drawImage(inputs[i], 0, 0, null);
				inputs[i] = bi;
			}
		}
		
		// A new context, queue and program are built on each call and released at the end, so
		// nothing carries over between calls.
		final CLContext context = JavaCL.createBestContext();
		System.out.println(context.getPlatform().toString());
		final CLQueue queue = context.createDefaultQueue();
		final String src = IOUtils.readText(getClass().getResource(programName));
		final CLProgram program = context.createProgram(src);
		
		final BufferedImage inputImage = inputs[0];
		final int w = inputImage.getWidth(), h = inputImage.getHeight();
		
		final CLImage2D[] input = new CLImage2D[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			input[i] = context.createImage2D(CLMem.Usage.Input, inputs[i], false);
		}
		
		// The output takes the first input's pixel format and the shared width and height.
		final CLImage2D output = context.createImage2D(CLMem.Usage.Output, input[0].getFormat(), w, h);
		
		final CLKernel[] kernels = program.createKernels();
		CLEvent event = null;
		
		final long millis = System.currentTimeMillis();
		// The outer loop runs once, for i = 0 only, so the printed time covers a single pass plus
		// the read-back.
		for (int i = 0; i <= 0; i++) {
			for (final CLKernel kernel : kernels) {
				// Only kernels whose function name equals kernelName are run; others in the
				// program are created but skipped.
				if (!kernel.getFunctionName().equals(kernelName)) {
					continue;
				}
				try {
					// Arguments are every input image, then the output, then five scalars. For
					// example, one input gives a 7-slot array with the output at index 1; 625/64
					// evaluates to 9.765625.
					final Object[] inp = new Object[inputs.length + 6];
					for (int ix = 0; ix < input.length; ix++) {
						inp[ix] = input[ix];
					}
					inp[input.length] = output;
					inp[input.length + 1] = 2;
					inp[input.length + 2] = 0.02f;
					inp[input.length + 3] = 0.79f;
					inp[input.length + 4] = 625.0f / 64.0f;
					inp[input.length + 5] = 0.2f;
					kernel.setArgs(inp);
					// Each enqueue waits on the previous event, so matching kernels run in order
					// and the read below waits for the last one.
					event = kernel.enqueueNDRange(queue, new int[] { w, h }, event);
				} catch (final CLException ex) {
					throw new RuntimeException("Error occurred while running kernel '"
							+ kernel.getFunctionName() + "': " + ex, ex);
				}
			}
		}
		final BufferedImage outputImage = output.read(queue, event);
		final long millis1 = System.currentTimeMillis();
		System.out.println("1x ->" + (millis1 - millis) + "ms");
		
		// Images, kernels, program, queue and context are released only after the output has been
		// read into a BufferedImage.
		for (int i = 0; i < input.length; i++) {
			input[i].release();
		}
		output.release();
		for (final CLKernel kernel : kernels) {
			kernel.release();
		}
		program.release();
		queue.release();
		context.release();

		return outputImage;
	}

	@Test
	public void testFloatAdd() throws IOException {
		final CLContext context = JavaCL.createBestContext();
		final CLQueue queue = context.createDefaultQueue();
		// Both host buffers use the context's byte order so the kernel reads the floats as
		// written.
		final ByteOrder byteOrder = context.getByteOrder();
		
		final int n = 1024;
		final Pointer<Float>
		aPtr = Pointer.allocateFloats(n).order(byteOrder),
		bPtr = Pointer.allocateFloats(n).order(byteOrder);
		for (int i = 0; i < n; i++) {
		    aPtr.set(i, (float)Math.cos(i));
		    bPtr.set(i, (float)Math.sin(i));
		}
		final CLBuffer<Float> a = context.createBuffer(CLMem.Usage.Input, aPtr);
		final CLBuffer<Float> b = context.createBuffer(CLMem.Usage.Input, bPtr);
		final CLBuffer<Float> out = context.createBuffer(CLMem.Usage.Output, Float.class, n);
		final String src = IOUtils.readText(getClass().getResource("/org/op/ocl/test/kernels/floatadd.cl"));
		final CLProgram program = context.createProgram(src);
		final CLKernel addFloatsKernel = program.createKernel("add_floats");
		// n goes to the kernel as the element count after the two inputs and the output.
		addFloatsKernel.setArgs(a, b, out, n);
		
		// One work item per element, with an empty wait list so it can start at once.
		final CLEvent addEvt = addFloatsKernel.enqueueNDRange(queue, new int[] { n }, new CLEvent[0]);
		// Only the first ten sums are printed; for example, out[0] is cos 0 + sin 0 = 1.0.
		final Pointer<Float> outPtr = out.read(queue, addEvt); // blocks until add_floats finished
		// Print the first 10 output values :
		for (int i = 0; i < 10 && i < n; i++) {
		    System.out.println("out[" + i + "] = " + outPtr.get(i));
		}
	}

	@Test
	public void testHardwareList() {
		for (final CLPlatform platform : JavaCL.listPlatforms()) {
			System.out.println(platform.toString());
			for (final Map<String, Object> info : getPlatformInfo(platform)) {
				System.out.println("  " + info);
			}
		}
	}
			
	@Test
	public void testImageCopy() throws IOException {
		final CLContext context = JavaCL.createBestContext();
		System.out.println(context.getPlatform().toString());
		final CLQueue queue = context.createDefaultQueue();
		context.getByteOrder();
		final String src = IOUtils.readText(getClass().getResource("/org/op/ocl/test/kernels/imagecopy.cl"));
		final CLProgram program = context.createProgram(src);
		
		final BufferedImage inputImage = ImageIO.read(new File("E:/Data/temp/img_111.jpg"));
		final int w = inputImage.getWidth(), h = inputImage.getHeight();
		
		BufferedImage inputBImage = inputImage;
		// Non-ARGB images are redrawn into an ARGB copy, the same conversion runKernel applies.
		if (inputImage.getType() != BufferedImage.TYPE_INT_ARGB) {
			inputBImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			inputBImage.getGraphics().drawImage(inputImage, 0, 0, null);
		}
		
		final CLImage2D input = context.createImage2D(CLMem.Usage.Input, inputBImage, false);
		final CLImage2D output = context.createImage2D(CLMem.Usage.Output, input.getFormat(), w, h);
		
		final CLKernel[] kernels = program.createKernels();
		CLEvent event = null;
		
		// Every kernel in the program gets the same input and output pair, and each one is chained
		// on the previous event.
		for (final CLKernel kernel : kernels) {
			try {
				kernel.setArgs(input, output);
				event = kernel.enqueueNDRange(queue, new int[] { w, h }, event);
			} catch (final CLException ex) {
				throw new RuntimeException("Error occurred while running kernel '"
						+ kernel.getFunctionName() + "': " + ex, ex);
			}
		}					
		final BufferedImage outputImage = output.read(queue, event);
		
		input.release();
		output.release();
		for (final CLKernel kernel : kernels) {
			kernel.release();
		}
		program.release();
		queue.release();

		ImageTools.savePng(outputImage, "E:/Data/temp/copy.png");
	}
	
	@Test
	public void TestKnn2d() throws Exception {	
		final BufferedImage buf = ImageIO.read(new File("E:/Data/temp/ocl/img_111.jpg"));
		
		// Only r = 11 runs, while h steps by 0.0001 from 0.0001 to below 0.005, about 49 values. x
		// = 1/h², so h = 0.001 gives 1,000,000.
		for (int r = 11; r < 12; r++) {
			for (float h = 0.0001f; h < 0.005f; h += 0.0001f) {
				final float x = 1.0f / (h * h);
				// Each result is saved under a name that carries r, h and x formatted to six
				// places, so every step writes its own file.
				ImageTools.savePng(OpenCLProcessor.getInstance().process(new BufferedImage[] {buf}, 
					new Object[] { r, 0.02f, 0.79f, x, 0.2f }, "/org/op/ocl/kernels/denoise.cl", "knn2d", null),
						"E:/Data/temp/ocl/knn2d_r=" + r + "_s=" + StringTools.toString(h, 6) + "_str=" + StringTools.toString(x, 6) +
						".png");
			}
		}
	}
	
	@Test
	public void TestKnn3d5() throws IOException {
		final BufferedImage inputImage = ImageIO.read(new File("E:/Data/temp/ocl/img_111.jpg"));
		// The same image is passed five times, so runKernel builds an 11-slot argument array with
		// the output at index 5.
		ImageTools.savePng(runKernel(new BufferedImage[] {
				inputImage, inputImage, inputImage, inputImage, inputImage 
			}, "/org/op/ocl/kernels/denoise.cl", "knn3d5"), "E:/Data/temp/ocl/knn3d5.png");
	}
		
	@Test
	public void TestNlm2d() throws IOException {
		final BufferedImage inputImage = ImageIO.read(new File("E:/Data/temp/img_111.jpg"));
		// A single input, so the kernel receives the image, the output and the same five fixed
		// scalars as the other runKernel tests.
		ImageTools.savePng(runKernel(new BufferedImage[] { inputImage }, "/org/op/ocl/kernels/nlm.cl", "NLMKernelIMG"),
				"E:/Data/temp/nlm2d.png");
	}
}
