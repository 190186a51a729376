/*
 * Remote contract that extends the processor interface with a byte-array process overload, a
 * per-frame cache query and shutDown, each declaring RemoteException as RMI requires.
 */
package org.op.ocl.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.op.ocl.lwjgl.DenoiseFrameByteArr;
import org.op.ocl.lwjgl.ILwjglClProcessor;

public interface OclProcRemoteStub extends Remote, ILwjglClProcessor {
	public boolean[] hasCache(DenoiseFrameByteArr[] frames, int frameByteCount) throws RemoteException;

	public byte[] process(DenoiseFrameByteArr[] frames, int width, int height, int type, Object[] params,
						  String clProgramName, String clKernelName, String deviceName, boolean useCache)
							  throws RemoteException;

	public void shutDown() throws RemoteException;
}
