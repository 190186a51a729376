/*
 * Creates an OpenCL context for one device of a platform and a command queue on it. It hands both
 * out until release frees them, together with a kernel built in this context.
 */
package org.op.ocl.lwjgl;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;
import org.lwjgl.opencl.Util;

/**
 * One OpenCL context on one device of a platform, with its command queue.
 */
public class ClExecutionContext
{
    private final CLDevice device;
    private final CLContext context;
    private final CLCommandQueue queue;

    public ClExecutionContext(CLDevice device, CLPlatform platform)
    {
        IntBuffer errorBuf = BufferUtils.createIntBuffer(1);
        PointerBuffer properties = BufferUtils.createPointerBuffer(3);
        // The property list is key, value, then a 0 terminator. flip readies the buffer for
        // reading.
        properties.put(CL10.CL_CONTEXT_PLATFORM).put(platform).put(0).flip();
        this.device = device;
        context = CL10.clCreateContext(properties, device, null, errorBuf);
        Util.checkCLError(errorBuf.get(0));
        queue = CL10.clCreateCommandQueue(context, device, 0, errorBuf);
        // If the queue cannot be created, the context is released before the error is thrown, so
        // it is not left behind.
        if (errorBuf.get(0) != CL10.CL_SUCCESS)
        {
            CL10.clReleaseContext(context);
            Util.checkCLError(errorBuf.get(0));
        }
    }

    public boolean isFor(CLDevice device)
    {
        // Compares by identity, not by equals.
        return this.device == device;
    }

    public CLContext getContext()
    {
        return context;
    }

    public CLCommandQueue getQueue()
    {
        return queue;
    }

    /**
     * Releases the given kernel (which belongs to this context; may be null), the queue and the
     * context.
     */
    public void release(ClProgramKernel programKernel)
    {
        if (programKernel != null) programKernel.release();
        // The queue is released before the context it belongs to.
        CL10.clReleaseCommandQueue(queue);
        CL10.clReleaseContext(context);
    }
}
