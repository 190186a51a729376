/*
 * Exposes the OpenCL processor over Java RMI. main starts or reuses a registry on the default
 * port, loads the OpenCV native library, exports one server instance and binds it under REGNAME.
 * Most calls go straight to the processor singleton. The byte-array process overload rebuilds Mat
 * frames from raw bytes, runs the Mat overload, and flattens the result back to bytes so it can
 * cross the remote boundary.
 */
package org.op.ocl.remote;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.op.ocl.lwjgl.DenoiseFrameByteArr;
import org.op.ocl.lwjgl.DenoiseFrameMat;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;

public class OclProcRemoteServer implements OclProcRemoteStub {
	public static final String REGNAME = "lqdOclRemote";	

	public static void main(final String args[]) {
		try {
			// A failure here, for example when a registry already holds the port, is ignored;
			// getRegistry below then finds whichever registry is on that port.
			LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		} catch (final Exception ex) {
		}
		try {
			// Native OpenCV has to be loaded before process can create any Mat.
			CvLib.loadLibrary();
			final OclProcRemoteStub stub = (OclProcRemoteStub) UnicastRemoteObject.exportObject(new OclProcRemoteServer(),
					0);
			final Registry registry = LocateRegistry.getRegistry();		
			// bind throws if the name is already bound; that lands in the catch, which only prints
			// it, so the server is not registered.
			registry.bind(REGNAME, stub);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	@Override
	public List<String> getDeviceNames() throws RemoteException {
		return LwjglClProcessor.getInstance(true).getDeviceNames();
	}

	@Override
	public ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() throws RemoteException {
		return LwjglClProcessor.getInstance(true).getObserversOpenClUserDisabled();
	}

	@Override
	public boolean[] hasCache(final DenoiseFrameByteArr[] frames, final int frameByteCount) {
		// Reports no frame as cached, whatever frameByteCount is; a new boolean array already
		// starts out false.
		final boolean[] result = new boolean[frames.length];
		for (int i = 0; i < frames.length; i++) {
			result[i] = false;
		}
		return result;
	}

	@Override
	public boolean isOclCapable(final String programFile) throws RemoteException {
		return LwjglClProcessor.getInstance(true).isOclCapable(programFile);
	}

	@Override
	public boolean isOpenClEnabled() {
		return true;
	}

	@Override
	public boolean isUserDisabled() throws RemoteException {
		return LwjglClProcessor.getInstance(true).isUserDisabled();
	}

	@Override
	public byte[] process(final DenoiseFrameByteArr[] frames, final int width, final int height, final int type, final Object[] params,
						  final String clProgramName, final String clKernelName, final String deviceName,
						  final boolean useCache) throws RemoteException {
		final DenoiseFrameMat[] dfm = new DenoiseFrameMat[frames.length];
		for (int i = 0; i < frames.length; i++) {
			byte[] b = frames[i].bytes;
			// An empty byte array is treated like a missing one, so that frame's Mat is left as
			// createMat returned it.
			if ((b != null) && (b.length == 0)) {
				b = null;
			}
			final Mat mat = CvTools.createMat(height, width, type);
			if (b != null) {
				mat.put(0, 0, b);
			}
			dfm[i] = new DenoiseFrameMat(mat, frames[i].fileName, frames[i].frameId);
		}
		final Mat resultMat;
		try {
			resultMat = process(dfm, params, clProgramName, clKernelName, deviceName, useCache);
		} finally {
			for (int i = 0; i < dfm.length; i++) {
				CvTools.release(dfm[i].matRgba);
			}
		}
		// Byte count is pixel count times bytes per pixel; for example, a 640x480 result with
		// 4-byte elements gives 1,228,800 bytes.
		final byte[] result = new byte[(int) (resultMat.total() * resultMat.elemSize())];
		resultMat.get(0, 0, result);
		CvTools.release(resultMat);
		System.gc();
		return result;
	}

	@Override
	public Mat process(final DenoiseFrameMat[] dfm, final Object[] args, final String clProgramName, final String clKernelName,
					   final String deviceName, final boolean useCache) throws RemoteException {
		return LwjglClProcessor.getInstance(true).process(dfm, args, clProgramName, clKernelName, deviceName, useCache);
	}	

	@Override
	public void setUserDisabled(final boolean disabled) throws RemoteException {
		LwjglClProcessor.getInstance(true).setUserDisabled(disabled);
	}
	
	@Override
	public void shutDown() throws RemoteException {
		Runtime.getRuntime().exit(0);
	}

}
