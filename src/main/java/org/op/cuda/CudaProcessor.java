package org.op.cuda;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jcuda.Pointer;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.CUdeviceptr;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;
import jcuda.nvrtc.JNvrtc;
import jcuda.nvrtc.nvrtcProgram;

/**
 * Runs CUDA kernels over images through JCuda on the first CUDA device. Kernel arguments: one
 * device pointer per input image and one for the output (packed 8-bit pixels, TYPE_INT_ARGB ints),
 * the width and height as ints, then the params. A kernel file is a .ptx or a .cu (compiled with
 * NVRTC), given as a file path or a URL.
 */
public class CudaProcessor
{
	private static final int BLOCK = 16;

	private static CudaProcessor instance = null;
	private static Boolean cudaCapable = null;

	public static synchronized CudaProcessor getInstance()
	{
		if (instance == null) instance = new CudaProcessor();
		return instance;
	}

	/**
	 * True when the CUDA driver loads and reports a device. No driver library (JCuda throws
	 * UnsatisfiedLinkError), no device or any other failure means false; checked once.
	 */
	public static synchronized boolean isCudaCapable()
	{
		if (cudaCapable == null)
		{
			try
			{
				JCudaDriver.setExceptionsEnabled(true);
				JCudaDriver.cuInit(0);
				int[] count = new int[1];
				JCudaDriver.cuDeviceGetCount(count);
				cudaCapable = count[0] > 0;
			}
			catch (Throwable t)
			{
				cudaCapable = false;
			}
		}
		return cudaCapable;
	}

	private CUcontext context = null;
	private CUmodule module = null;
	private String moduleFile = null;

	private CudaProcessor()
	{ }

	private static String readText(String kernelFile) throws IOException
	{
		URL url;
		try
		{
			url = new URL(kernelFile);
		}
		catch (MalformedURLException e)
		{
			url = new File(kernelFile).toURI().toURL();
		}
		try (InputStream in = url.openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String compileCu(String source, String name)
	{
		nvrtcProgram program = new nvrtcProgram();
		JNvrtc.setExceptionsEnabled(true);
		JNvrtc.nvrtcCreateProgram(program, source, name, 0, null, null);
		try
		{
			JNvrtc.nvrtcCompileProgram(program, 0, null);
			String[] ptx = new String[1];
			JNvrtc.nvrtcGetPTX(program, ptx);
			return ptx[0];
		}
		catch (RuntimeException e)
		{
			String[] log = new String[1];
			JNvrtc.nvrtcGetProgramLog(program, log);
			throw new IllegalStateException("CUDA compile of " + name + " failed:\n" + log[0], e);
		}
		finally
		{
			JNvrtc.nvrtcDestroyProgram(program);
		}
	}

	private CUfunction getFunction(String kernelFile, String functionName) throws IOException
	{
		if (module == null || !kernelFile.equals(moduleFile))
		{
			unloadModule();
			String source = readText(kernelFile);
			CUmodule newModule = new CUmodule();
			JCudaDriver.cuModuleLoadData(newModule, kernelFile.endsWith(".cu") ? compileCu(source, kernelFile) : source);
			module = newModule;
			moduleFile = kernelFile;
		}
		CUfunction function = new CUfunction();
		JCudaDriver.cuModuleGetFunction(function, module, functionName);
		return function;
	}

	private void unloadModule()
	{
		if (module != null) JCudaDriver.cuModuleUnload(module);
		module = null;
		moduleFile = null;
	}

	/**
	 * Runs functionName once per pixel of inputs[0] (all inputs of that size) and returns the output
	 * image. params may be null. useCache keeps the loaded kernel module for the next call.
	 */
	public synchronized BufferedImage process(BufferedImage[] inputs, String kernelFile, String functionName, Pointer[] params, boolean useCache) throws IOException
	{
		JCudaDriver.setExceptionsEnabled(true);
		if (context == null)
		{
			JCudaDriver.cuInit(0);
			CUdevice device = new CUdevice();
			JCudaDriver.cuDeviceGet(device, 0);
			context = new CUcontext();
			JCudaDriver.cuCtxCreate(context, 0, device);
		}
		JCudaDriver.cuCtxSetCurrent(context);

		int w = inputs[0].getWidth();
		int h = inputs[0].getHeight();
		long bytes = 4L * w * h;
		int otherCount = params == null ? 0 : params.length;
		CUdeviceptr[] mems = new CUdeviceptr[inputs.length + 1];
		Pointer[] args = new Pointer[mems.length + 2 + otherCount];
		try
		{
			CUfunction function = getFunction(kernelFile, functionName);
			for (int i = 0; i < mems.length; i++)
			{
				mems[i] = new CUdeviceptr();
				JCudaDriver.cuMemAlloc(mems[i], bytes);
				if (i < inputs.length)
				{
					int[] pixels = inputs[i].getRGB(0, 0, w, h, null, 0, w);
					JCudaDriver.cuMemcpyHtoD(mems[i], Pointer.to(pixels), bytes);
				}
				args[i] = Pointer.to(mems[i]);
			}
			args[mems.length] = Pointer.to(new int[] { w });
			args[mems.length + 1] = Pointer.to(new int[] { h });
			for (int i = 0; i < otherCount; i++) args[mems.length + 2 + i] = params[i];

			JCudaDriver.cuLaunchKernel(function, (w + BLOCK - 1) / BLOCK, (h + BLOCK - 1) / BLOCK, 1, BLOCK, BLOCK, 1, 0, null, Pointer.to(args), null);
			JCudaDriver.cuCtxSynchronize();

			int[] result = new int[w * h];
			JCudaDriver.cuMemcpyDtoH(Pointer.to(result), mems[inputs.length], bytes);
			BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			output.setRGB(0, 0, w, h, result, 0, w);
			return output;
		}
		finally
		{
			for (CUdeviceptr mem : mems)
			{
				if (mem != null) JCudaDriver.cuMemFree(mem);
			}
			if (!useCache) unloadModule();
		}
	}
}
