/*
 * Forwards ILwjglClProcessor calls to the remote processor through the RMI stub, logging each
 * failure and rethrowing it unchanged. process turns each frame into a byte-array record twice. It
 * first builds records without pixels to ask the server which frames it already holds, then sends
 * pixels only for the frames it lacks. The bytes that come back are rebuilt into a Mat.
 */
package org.op.ocl.lwjgl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.op.ocl.remote.OclProcRemoteStub;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class LwjglClProcessorRmiWrap implements ILwjglClProcessor
{
    private OclProcRemoteStub stub;

    public LwjglClProcessorRmiWrap(OclProcRemoteStub instanceToCall)
    {
        this.stub = instanceToCall;
    }

    @Override
    public List<String> getDeviceNames() throws RemoteException
    {
        // Catching Exception and rethrowing it still compiles with only RemoteException declared,
        // because the try block can throw no other checked type.
        try
        {
            return stub.getDeviceNames();
        }
        catch (Exception ex)
        {
            JavaApplication.log(ex);
            throw ex;
        }
    }

    @Override
    public ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() throws RemoteException
    {
        try
        {
            return stub.getObserversOpenClUserDisabled();
        }
        catch (Exception ex)
        {
            JavaApplication.log(ex);
            throw ex;
        }
    }

    @Override
    public boolean isOclCapable(String programFile) throws RemoteException
    {
        try
        {
            return stub.isOclCapable(programFile);
        }
        catch (Exception ex)
        {
            JavaApplication.log(ex);
            throw ex;
        }
    }

    @Override
    public boolean isOpenClEnabled()
    {
        // Answers false locally without contacting the server.
        return false;
    }

    @Override
    public boolean isUserDisabled() throws RemoteException
    {
        try
        {
            return stub.isUserDisabled();
        }
        catch (Exception ex)
        {
            JavaApplication.log(ex);
            throw ex;
        }
    }

    @Override
    public void setUserDisabled(boolean disabled) throws RemoteException
    {
        try
        {
            stub.setUserDisabled(disabled);
        }
        catch (Exception ex)
        {
            JavaApplication.log(ex);
            throw ex;
        }
    }

    @Override
    public Mat process(DenoiseFrameMat[] denoiseFrames, Object[] filterParameters, String openClProgramFilename, String openClOperationname, String openClDeviceName, boolean useCache) throws RemoteException
    {
        try
        {
            DenoiseFrameByteArr[] frames = new DenoiseFrameByteArr[denoiseFrames.length];
            // Bytes per frame come from the first frame, e.g. 640 x 480 CV_8UC4 gives 307,200
            // elements of 4 bytes, or 1,228,800 bytes.
            int frameByteCount = (int)(denoiseFrames[0].matRgba.total() * denoiseFrames[0].matRgba.elemSize());
            for (int i = 0; i < denoiseFrames.length; i++)
            {
                // These records carry no pixels; they only identify each frame by file name and
                // frame id for the cache query.
                frames[i] = new DenoiseFrameByteArr(null, denoiseFrames[i].fileName, denoiseFrames[i].frameId);
            }

            boolean[] cached = stub.hasCache(frames, frameByteCount);
            // With caching off, every frame is treated as uncached, so all pixel data is sent.
            if (!useCache)
            {
                for (int i = 0; i < cached.length; i++)
                {
                    cached[i] = false;
                }
            }

            for (int i = 0; i < denoiseFrames.length; i++)
            {
                byte[] imgArr = null;
                // A frame the server reports as cached is sent with null bytes, so its pixels are
                // not transferred again.
                if (!cached[i])
                {
                    imgArr = new byte[frameByteCount];
                    denoiseFrames[i].matRgba.get(0, 0, imgArr);
                }
                frames[i] = new DenoiseFrameByteArr(imgArr, denoiseFrames[i].fileName, denoiseFrames[i].frameId);
            }

            // The result size and type come from the first frame.
            int resultWidth = denoiseFrames[0].matRgba.width();
            int resultHeight = denoiseFrames[0].matRgba.height();
            int resultType = denoiseFrames[0].matRgba.type();

            byte[] resultBytes = stub.process(frames, resultWidth, resultHeight, resultType, filterParameters, openClProgramFilename, openClOperationname, openClDeviceName, useCache);

            // Always CV_8UC3 regardless of resultType, so resultBytes must hold height*width*3
            // bytes.
            Mat result = CvTools.createMat(resultHeight, resultWidth, CvType.CV_8UC3);
            result.put(0, 0, resultBytes);

            return result;
        }
        catch (Exception ex)
        {
            JavaApplication.log(ex);
            throw ex;
        }
    }
}
