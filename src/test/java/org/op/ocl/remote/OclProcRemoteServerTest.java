/*
 * Tests the RMI server around the OpenCL denoiser. One test starts the server through its main
 * method, looks up its stub in the local registry and denoises a noisy frame through
 * LwjglClProcessorRmiWrap. The other calls process directly on a server instance with an empty
 * pixel array. Both tests are skipped when no LWJGL OpenCL device is available.
 */
package org.op.ocl.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.ocl.lwjgl.DenoiseFrameByteArr;
import org.op.ocl.lwjgl.DenoiseFrameMat;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.ocl.lwjgl.LwjglClProcessorRmiWrap;
import org.op.opencv.CvLib;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;

public class OclProcRemoteServerTest {

	@BeforeClass
	public static void loadOpenCv() {
		CvLib.loadLibrary();
	}

	/** The server binds its name on the local registry; a client lists the devices and denoises a frame through it. */
	@Test
	public void servesDevicesAndProcessThroughRegistry() throws Exception {
		Assume.assumeTrue("no LWJGL natives or OpenCL device", LwjglClProcessor.getInstance(true).isOclCapable(""));
		// The host name is set before the server exports its object, so the stub it binds points
		// at localhost.
		System.setProperty("java.rmi.server.hostname", "localhost");
		OclProcRemoteServer.main(new String[0]);
		Registry registry = LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT);
		try {
			OclProcRemoteStub stub = (OclProcRemoteStub) registry.lookup(OclProcRemoteServer.REGNAME);
			assertTrue(stub.isOclCapable("/org/op/ocl/kernels/denoise.cl"));
			List<String> names = stub.getDeviceNames();
			assertFalse(names.isEmpty());

			// The frame is built as signed 16-bit so that noise with deviation 15 around the base
			// colour can go below 0 or above 255. convertTo then saturates the values into 8-bit,
			// e.g. 30 minus 45 becomes 0.
			Mat bgr = new Mat(48, 64, CvType.CV_16SC3, new Scalar(30, 200, 120));
			Mat noise = new Mat(bgr.size(), bgr.type());
			Core.randn(noise, 0, 15);
			Core.add(bgr, noise, bgr);
			bgr.convertTo(bgr, CvType.CV_8UC3);
			Mat rgba = new Mat();
			// The frame is sent as RGBA, while the input statistics are taken on the BGR frame.
			// The per-channel comparison below can only pass if the output comes back in the same
			// channel order, because the base means 30, 200 and 120 differ widely.
			org.opencv.imgproc.Imgproc.cvtColor(bgr, rgba, org.opencv.imgproc.Imgproc.COLOR_BGR2RGBA);
			Object[] params = { 5, 0.02f, 0.79f, 16f, 0.2f };
			Mat out = new LwjglClProcessorRmiWrap(stub).process(new DenoiseFrameMat[] { new DenoiseFrameMat(rgba, "remote", 0) }, params,
					"/org/op/ocl/kernels/denoise.cl", "knn2d", names.get(0), false);

			MatOfDouble meanIn = new MatOfDouble(), sdIn = new MatOfDouble(), mean = new MatOfDouble(), sd = new MatOfDouble();
			Core.meanStdDev(bgr, meanIn, sdIn);
			Core.meanStdDev(out, mean, sd);
			for (int c = 0; c < 3; c++) {
				// Each channel must keep its mean within 3 and come back with less than half of
				// the input's deviation.
				assertEquals(meanIn.get(c, 0)[0], mean.get(c, 0)[0], 3);
				assertTrue(sd.get(c, 0)[0] < sdIn.get(c, 0)[0] / 2);
			}
		} finally {
			// Unbinding frees the registry name, so the server can bind it again later in the same
			// JVM.
			registry.unbind(OclProcRemoteServer.REGNAME);
		}
	}

	/** A frame sent without pixels (an empty array) is taken as a black frame instead of failing the call. */
	@Test
	public void processTakesFrameWithoutPixels() throws Exception {
		Assume.assumeTrue("no LWJGL natives or OpenCL device", LwjglClProcessor.getInstance(true).isOclCapable(""));
		String device = LwjglClProcessor.getInstance(true).getDeviceNames().get(0);
		byte[] out = new OclProcRemoteServer().process(new DenoiseFrameByteArr[] { new DenoiseFrameByteArr(new byte[0], "remote", 0) }, 64, 48,
				CvType.CV_8UC4, new Object[] { 5, 0.02f, 0.79f, 16f, 0.2f }, "/org/op/ocl/kernels/denoise.cl", "knn2d", device, false);
		// The length 64 × 48 × 3 = 9216 shows a three-channel result, even though CV_8UC4 is
		// passed as the frame type, and every byte must be zero.
		assertEquals(64 * 48 * 3, out.length);
		for (byte b : out) {
			assertEquals(0, b);
		}
	}
}
