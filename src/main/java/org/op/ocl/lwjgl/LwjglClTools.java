package org.op.ocl.lwjgl;

import java.util.HashMap;

import org.lwjgl.LWJGLException;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;

/**
 * Device discovery through LWJGL's OpenCL binding.
 */
public class LwjglClTools
{
    /**
     * Loads the OpenCL library; does nothing if LWJGL has loaded it already.
     */
    public void createCL() throws LWJGLException
    {
        CL.create();
    }

    /**
     * The devices of all platforms that can run the denoise kernels, i.e. that support images: GPUs,
     * accelerators and CPU devices alike (e.g. PoCL's), each with its platform.
     */
    public HashMap<CLDevice, CLPlatform> getGpuDevices()
    {
        HashMap<CLDevice, CLPlatform> result = new HashMap<>();
        for (CLPlatform platform : CLPlatform.getPlatforms())
        {
            for (CLDevice device : platform.getDevices(CL10.CL_DEVICE_TYPE_ALL))
            {
                if (device.getInfoBoolean(CL10.CL_DEVICE_IMAGE_SUPPORT)) result.put(device, platform);
            }
        }
        return result;
    }

    /**
     * The driver's device name without surrounding blanks; "null" where the driver reports none
     * (LWJGL gives null for an empty name).
     */
    public String getDeviceName(CLDevice device)
    {
        return String.valueOf(device.getInfoString(CL10.CL_DEVICE_NAME)).trim();
    }
}
