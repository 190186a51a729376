/*
 * Runs an OpenCL kernel over a set of same-sized RGBA frames and returns the result as an 8-bit
 * BGR Mat. The work runs in this JVM or, on Windows, through an RMI server found in the local
 * registry. getInstance builds one processor on first use and keeps it. isOclCapable discovers GPU
 * devices once and fills the device map that getDeviceNames and process read. process picks a
 * device by name, reuses or rebuilds the context and then the program kernel, uploads each frame
 * as an image, runs the kernel and reads back a float image into buffers sized for the current
 * frames.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;
import org.lwjgl.opencl.CLPlatform;
import org.lwjgl.opencl.Util;
import org.op.ocl.remote.OclProcRemoteServer;
import org.op.ocl.remote.OclProcRemoteStub;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.observers.Delegs;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class LwjglClProcessor implements ILwjglClProcessor
{
    public static ILwjglClProcessor getInstance()
    {
        return LwjglClProcessor.getInstance(false);
    }

    /**
     * On Windows without forceExec, the local processor is probed first, and the RMI server is
     * looked up only when OpenCL is enabled locally. A failed lookup falls back to the local
     * processor; other platforms, or forceExec, always get a local one.
     */
    private static ILwjglClProcessor createProcessor(boolean forceExec)
    {
        if (OsTools.isOsWindows() && !forceExec)
        {
            LwjglClProcessor localProcessor = new LwjglClProcessor();
            if (localProcessor.isOpenClEnabled())
            {
                try
                {
                    Registry registry;
                    // A null host means the registry on the local host at the default RMI port.
                    registry = LocateRegistry.getRegistry(null);
                    OclProcRemoteStub instanceToCall = (OclProcRemoteStub)registry.lookup(OclProcRemoteServer.REGNAME);
                    return new LwjglClProcessorRmiWrap(instanceToCall);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return localProcessor;
                }
            }
            else
            {
                return localProcessor;
            }
        }
        else
        {
            return new LwjglClProcessor();
        }
    }

    /**
     * The instance is cached after the first call, so forceExec only takes effect then; later
     * calls get the same object whatever they pass.
     */
    public static ILwjglClProcessor getInstance(boolean forceExec)
    {
        if (instance == null) instance = createProcessor(forceExec);
        return instance;
    }
  
    /**
     * Scales all four channels by 255 to bring normalized kernel output into the 0..255 range,
     * e.g. 0.2 becomes 51.
     */
    private static final Scalar SCALE = new Scalar(255, 255, 255, 255);

    private static ILwjglClProcessor instance = null;

    /**
     * Set before discovery is tried, so a failed discovery is not retried and the device map stays
     * empty.
     */
    private boolean capabilityChecked = false;
    private volatile boolean userDisabled = false;
    /**
     * Filled only by isOclCapable; until that has run, getDeviceNames returns an empty list and
     * process finds no device.
     */
    private HashMap<CLDevice, CLPlatform> devicePlatforms = new HashMap<CLDevice, CLPlatform>();
    private final ArrayList<Delegs.VoidObserver> disabledObservers = new ArrayList<>();

    private IntBuffer errorBuf = BufferUtils.createIntBuffer(1);
    private ClExecutionContext context = null;
    private ClProgramKernel programKernel = null;
    private LwjglProcessingBuffers buffers = new LwjglProcessingBuffers();

    private LwjglClProcessor()
    { }

    /**
     * Releases the context together with its program kernel and tears down the LWJGL OpenCL
     * binding when the processor is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (context != null)
        {
            context.release(programKernel);
        }
        CL.destroy();
        super.finalize();
    }

    /**
     * Keeps the existing context when it is for the same device. Otherwise it releases that
     * context with its program kernel and clears programKernel, so createProgramKernel builds a
     * new kernel for the new context. Failures are logged and yield null.
     */
    private ClExecutionContext createContext(CLDevice device)
    {
        if (context != null)
        {
            if (context.isFor(device)) return context;
            context.release(programKernel);
            programKernel = null;
        }

        ClExecutionContext contextTemp = null;
        try
        {
            contextTemp = new ClExecutionContext(device, devicePlatforms.get(device));
        }
        catch (Exception exContext)
        {
            // String.valueOf turns a null message into "null", so the check cannot throw;
            // out-of-resources errors are logged as one line instead of a stack trace.
            if (String.valueOf(exContext.getMessage()).contains("CL_OUT_OF_RESOURCES"))
            {
                JavaApplication.log("LWJGL OCL: " + exContext.getMessage());
            }
            else
            {
                JavaApplication.log(exContext);
            }
        }
        return contextTemp;
    }

    /**
     * Reads the context field, so it must run after createContext has set that field for the
     * device. The kernel is reused when the file and kernel name match; otherwise the old one is
     * released and a new one is built, with null returned on failure.
     */
    private ClProgramKernel createProgramKernel(String programFile, String kernelName)
    {
        if (programKernel != null)
        {
            if (programKernel.isFor(programFile, kernelName)) return programKernel;
            programKernel.release();
        }

        ClProgramKernel programKernelTemp = null;
        try
        {
            programKernelTemp = new ClProgramKernel(context, programFile, kernelName);
        }
        catch (Exception exProgKernel)
        {
            if (String.valueOf(exProgKernel.getMessage()).contains("CL_OUT_OF_RESOURCES"))
            {
                JavaApplication.log("LWJGL OCL: " + exProgKernel.getMessage());
            }
            else
            {
                JavaApplication.log(exProgKernel);
            }
        }

        return programKernelTemp;
    }

    @Override
    public List<String> getDeviceNames()
    {
        List<String> retVal = new ArrayList<>();
        LwjglClTools tools = new LwjglClTools();
        for (CLDevice device : devicePlatforms.keySet())
        {
            if (device != null) retVal.add(String.valueOf(tools.getDeviceName(device)).trim());
        }
        return retVal;
    }

    @Override
    public ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled()
    {
        return disabledObservers;
    }

    /**
     * programFile is not consulted; capability depends only on device discovery.
     */
    @Override
    public boolean isOclCapable(String programFile)
    {
        return isOclCapable();
    }

    public boolean isOclCapable()
    {
        if (!capabilityChecked)
        {
            capabilityChecked = true;
            try
            {
                LwjglClTools ocl = new LwjglClTools();
                ocl.createCL();
                devicePlatforms = ocl.getGpuDevices();
            }
            catch (Exception ex)
            {
                JavaApplication.log(ex);
            }
            catch (Error ex)
            {
                JavaApplication.log(ex);
            }
        }
        if (devicePlatforms.size() > 0) return true;
        else return false;
    }

    /**
     * Enabled when a device can run the kernels and the user has not disabled OpenCL.
     */
    @Override
    public boolean isOpenClEnabled()
    {
        return isOclCapable() && !userDisabled;
    }

    @Override
    public boolean isUserDisabled()
    {
        return userDisabled;
    }

    /**
     * Disabling notifies the "disabled by the user" observers.
     */
    @Override
    public void setUserDisabled(boolean disabled)
    {
        userDisabled = disabled;
        // Observers run only on disabling; re-enabling notifies no one.
        if (disabled)
        {
            for (Delegs.VoidObserver observer : disabledObservers) observer.invoke();
        }
    }

    /**
     * Synchronized because context, programKernel, buffers and errorBuf are shared across calls.
     * Kernel arguments go inputs first, then the result image, then params: with three frames and
     * two params, inputs take 0 to 2, the result 3, and params 4 and 5.
     */
    @Override
    public synchronized Mat process(DenoiseFrameMat[] matrices, Object[] params, String programFile, String kernelName, String deviceName, boolean useCacheForThisFrame)
    {
        CLDevice deviceToUse = null;
        LwjglClTools ocl = new LwjglClTools();
        for (CLDevice device : devicePlatforms.keySet())
        {
            // Exact match on the device name; when none matches, deviceToUse stays null and is
            // passed on as is.
            if (ocl.getDeviceName(device).equals(deviceName))
            {
                deviceToUse = device;
                break;
            }
        }

        context = createContext(deviceToUse);
        programKernel = createProgramKernel(programFile, kernelName);

        int ret = 0;

        CLMem[] onCardMatrices = new CLMem[matrices.length];
        CLMem resultOnCardMatrix = null;
        try
        {
            // Size and channel count come from the first frame, and the shared buffers are sized
            // to it, so every frame must have the same dimensions.
            int width = matrices[0].matRgba.width();
            int height = matrices[0].matRgba.height();
            int pixelCount = width * height * matrices[0].matRgba.channels();

            buffers.setSize(width, height, matrices[0].matRgba.channels());

            // Two 4-byte ints, channel order then data type, describing 8-bit normalized RGBA
            // input.
            ByteBuffer imgFormat = BufferUtils.createByteBuffer(2 * 4);
            imgFormat.putInt(0, CL10.CL_RGBA);
            imgFormat.putInt(4, CL10.CL_UNORM_INT8);

            PointerBuffer origin = BufferUtils.createPointerBuffer(3);
            origin.put(0, 0);
            origin.put(1, 0);
            origin.put(2, 0);

            PointerBuffer region = BufferUtils.createPointerBuffer(3);
            region.put(0, width);
            region.put(1, height);
            region.put(2, 1);

            for (int i = 0; i < onCardMatrices.length; i++)
            {
                // Rewinding before put makes each frame start at position 0 of the shared buffer.
                // Each image copies the buffer at creation and the write blocks, so the next
                // frame can reuse the buffer.
                buffers.getInImgBuffer().rewind();

                matrices[i].matRgba.get(0, 0, buffers.getInByteArr());
                buffers.getInImgBuffer().put(buffers.getInByteArr());
                buffers.getInImgBuffer().rewind();
                onCardMatrices[i] = CL10.clCreateImage2D(context.getContext(), CL10.CL_MEM_COPY_HOST_PTR | CL10.CL_MEM_READ_ONLY, imgFormat, width, height, 0, buffers.getInImgBuffer(), errorBuf);
                ret = CL10.clEnqueueWriteImage(context.getQueue(), onCardMatrices[i], CL10.CL_TRUE, origin, region, 0, 0, buffers.getInImgBuffer(), null, null);
                Util.checkCLError(ret);
            }

            ByteBuffer resultImgFormat = BufferUtils.createByteBuffer(2 * 4);
            resultImgFormat.putInt(0, CL10.CL_RGBA);
            resultImgFormat.putInt(4, CL10.CL_FLOAT);

            buffers.getOutImgBuffer().rewind();
            FloatBuffer nullFloat = null; // selects the FloatBuffer overload
            // The result image gets no host data because the kernel writes it; errorBuf reports
            // whether creation succeeded.
            resultOnCardMatrix = CL10.clCreateImage2D(context.getContext(), CL10.CL_MEM_READ_WRITE, resultImgFormat, width, height, 0, nullFloat, errorBuf);
            Util.checkCLError(errorBuf.get(0));

            for (int i = 0; i < onCardMatrices.length; i++)
            {
                programKernel.getKernel().setArg(i, onCardMatrices[i]);
            }

            programKernel.getKernel().setArg(onCardMatrices.length, resultOnCardMatrix);

            CLKernel theKernel = programKernel.getKernel();

            int startIndex = onCardMatrices.length + 1;

            // A param of any other type gets no setArg, yet its index stays used, so later params
            // keep their positions.
            for (int i = 0; i < params.length; i++)
            {
                if (params[i] instanceof Integer) theKernel.setArg(i + startIndex, (Integer)params[i]);
                else if (params[i] instanceof Float) theKernel.setArg(i + startIndex, (Float)params[i]);
                else if (params[i] instanceof Double) theKernel.setArg(i + startIndex, (Double)params[i]);
                else if (params[i] instanceof Byte) theKernel.setArg(i + startIndex, (Byte)params[i]);
                else if (params[i] instanceof Long) theKernel.setArg(i + startIndex, (Long)params[i]);
                else if (params[i] instanceof Short) theKernel.setArg(i + startIndex, (Short)params[i]);
            }

            PointerBuffer numberOfValues = BufferUtils.createPointerBuffer(2);
            numberOfValues.put(0, width);
            numberOfValues.put(1, height);

            // One work item per pixel over a width by height range; a null local size leaves the
            // work-group size to the implementation.
            CL10.clEnqueueNDRangeKernel(context.getQueue(), programKernel.getKernel(), 2, null, numberOfValues, null, null, null);
            // Blocking read, so outImgBuffer holds the result when the call returns.
            CL10.clEnqueueReadImage(context.getQueue(), resultOnCardMatrix, CL10.CL_TRUE, origin, region, 0, 0, buffers.getOutImgBuffer(), null, null);
            CL10.clFinish(context.getQueue());

            // Copies pixelCount floats, one per channel value, into the array that fills the
            // 4-channel float Mat.
            buffers.getOutImgBuffer().get(buffers.getResultArr(), 0, pixelCount);

            buffers.getResultFloatMat().put(0, 0, buffers.getResultArr());

            Core.multiply(buffers.getResultFloatMat(), SCALE, buffers.getResultFloatMat());
            buffers.getResultFloatMat().convertTo(buffers.getResultIntMat(), CvType.CV_8UC4);
            return CvTools.convertColorMode(buffers.getResultIntMat(), Imgproc.COLOR_RGBA2BGR);
        }
        catch (Exception ex)
        {
            JavaApplication.log(ex);
            // Logged and rethrown; the finally block still releases every device image created so
            // far.
            throw ex;
        }
        finally
        {
            // Runs on success and on failure, so no device image outlives the call; null entries
            // are images not yet created.
            for (CLMem m : onCardMatrices)
            {
                if (m != null) CL10.clReleaseMemObject(m);
            }
            if (resultOnCardMatrix != null) CL10.clReleaseMemObject(resultOnCardMatrix);
        }
    }
}
