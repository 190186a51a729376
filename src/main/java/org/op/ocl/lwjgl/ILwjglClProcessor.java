package org.op.ocl.lwjgl;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;

/**
 * Has a local and an RMI implementation, so every call may throw RemoteException. Remote, so that
 * its methods can be called through the RMI stub that extends it.
 */
public interface ILwjglClProcessor extends Remote
{
    /**
     * Implementations take the frame size from matrices[0]. params supply the kernel arguments
     * after the images.
     */
    Mat process(DenoiseFrameMat[] matrices, Object[] params, String programFile, String kernelName, String deviceName, boolean useCache) throws RemoteException;
    List<String> getDeviceNames() throws RemoteException;
    boolean isOpenClEnabled() throws RemoteException;
    ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() throws RemoteException;
    void setUserDisabled(boolean disabled) throws RemoteException;
    boolean isUserDisabled() throws RemoteException;
    boolean isOclCapable(String programFile) throws RemoteException;
}
