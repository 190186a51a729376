/*
 * Runs one OpenCL kernel per call over BufferedImages through JavaCL and returns the output image.
 * getContext holds one context and queue for the last device name asked for, and the programs map
 * caches built programs by file under that context, so asking for another device discards both.
 * process fetches or builds the program, creates a new kernel, uploads each input as an ARGB
 * image, runs the kernel over the first input's width and height, reads the result back, then
 * frees the images and the kernel. getInstance and process are synchronized, so calls run one at a
 * time.
 */
package org.op.ocl.javacl;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.nativelibs4java.opencl.CLContext;
import com.nativelibs4java.opencl.CLDevice;
import com.nativelibs4java.opencl.CLEvent;
import com.nativelibs4java.opencl.CLImage2D;
import com.nativelibs4java.opencl.CLKernel;
import com.nativelibs4java.opencl.CLMem;
import com.nativelibs4java.opencl.CLPlatform;
import com.nativelibs4java.opencl.CLProgram;
import com.nativelibs4java.opencl.CLQueue;
import com.nativelibs4java.opencl.JavaCL;
import com.nativelibs4java.util.IOUtils;

/**
 * Runs OpenCL image kernels through JavaCL, the counterpart of LwjglClProcessor for BufferedImages.
 * Kernel arguments: the input images, the output image (format of the first input), then the
 * params. The context and the built programs are kept until another device is asked for.
 */
public class OpenCLProcessor {

	private static OpenCLProcessor instance = null;

	public static synchronized OpenCLProcessor getInstance() {
		if (instance == null) instance = new OpenCLProcessor();
		return instance;
	}

	private CLContext context = null;
	private CLQueue queue = null;
	private String contextDevice = null;
	/**
	 * Keyed by programFile. These programs belong to the current context and are released with it.
	 */
	private final Map<String, CLProgram> programs = new HashMap<>();

	private OpenCLProcessor() {
	}

	/**
	 * A null deviceName takes JavaCL's best device; otherwise the device of that name.
	 */
	private CLContext getContext(final String deviceName) {
		// Objects.equals lets a cached context from a null-name request be reused for another null
		// request.
		if (context != null && Objects.equals(contextDevice, deviceName)) return context;
		if (context != null) {
			// Programs are released before the queue and the context they were built in.
			for (final CLProgram program : programs.values()) program.release();
			programs.clear();
			queue.release();
			context.release();
			context = null;
		}
		if (deviceName == null) {
			context = JavaCL.createBestContext();
		} else {
			for (final CLPlatform platform : JavaCL.listPlatforms()) {
				for (final CLDevice device : platform.listAllDevices(true)) {
					// The context == null test keeps the first device whose trimmed name matches,
					// across all platforms in listing order.
					if (context == null && device.getName().trim().equals(deviceName)) context = JavaCL.createContext(null, device);
				}
			}
			if (context == null) throw new IllegalArgumentException("OpenCL device not found: " + deviceName);
		}
		queue = context.createDefaultQueue();
		contextDevice = deviceName;
		return context;
	}

	private static BufferedImage toArgb(final BufferedImage image) {
		// Images that are already ARGB are passed on as they are. Any other image is redrawn into
		// a new ARGB copy.
		if (image.getType() == BufferedImage.TYPE_INT_ARGB) return image;
		final BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		argb.getGraphics().drawImage(image, 0, 0, null);
		return argb;
	}

	/**
	 * Runs kernelName of the classpath program programFile once per pixel of inputs[0] and returns
	 * the output image.
	 */
	public synchronized BufferedImage process(final BufferedImage[] inputs, final Object[] params, final String programFile,
			final String kernelName, final String deviceName) throws IOException {
		final CLContext ctx = getContext(deviceName);
		CLProgram program = programs.get(programFile);
		if (program == null) {
			program = ctx.createProgram(IOUtils.readText(OpenCLProcessor.class.getResource(programFile)));
			programs.put(programFile, program);
		}
		// A kernel is created on each call and released in finally, while the program stays
		// cached.
		final CLKernel kernel = program.createKernel(kernelName);
		final CLImage2D[] input = new CLImage2D[inputs.length];
		CLImage2D output = null;
		try {
			for (int i = 0; i < inputs.length; i++) {
				input[i] = ctx.createImage2D(CLMem.Usage.Input, toArgb(inputs[i]), false);
			}
			final int w = inputs[0].getWidth(), h = inputs[0].getHeight();
			output = ctx.createImage2D(CLMem.Usage.Output, input[0].getFormat(), w, h);
			// Example: two inputs and one param give four args, with the output at index 2.
			final Object[] args = new Object[input.length + 1 + params.length];
			System.arraycopy(input, 0, args, 0, input.length);
			args[input.length] = output;
			System.arraycopy(params, 0, args, input.length + 1, params.length);
			kernel.setArgs(args);
			final CLEvent event = kernel.enqueueNDRange(queue, new int[] { w, h });
			// The read waits on the kernel's event, so the image is complete when it is returned.
			return output.read(queue, event);
		} finally {
			for (final CLImage2D image : input) {
				if (image != null) image.release();
			}
			if (output != null) output.release();
			kernel.release();
		}
	}
}
