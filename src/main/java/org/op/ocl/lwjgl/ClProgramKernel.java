/*
 * Builds an OpenCL program from classpath source for a context's first device and takes one named
 * kernel from it. isFor lets a caller check whether this instance matches a program file and
 * kernel name before reusing it. release frees the kernel, then the program.
 */
package org.op.ocl.lwjgl;

import java.io.InputStream;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.lwjgl.BufferUtils;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLProgram;
import org.lwjgl.opencl.Util;
import org.op.tools.app.JavaApplication;

/**
 * A program built from a kernel file on the classpath for the device of a context, and one kernel
 * of it.
 */
public class ClProgramKernel
{
    private final String programFile;
    private final String kernelName;
    private final CLProgram program;
    private final CLKernel kernel;

    /**
     * Throws if the file is missing, the build fails (the build log is logged first) or the kernel
     * does not exist.
     */
    public ClProgramKernel(ClExecutionContext context, String programFile, String kernelName) throws Exception
    {
        this.programFile = programFile;
        this.kernelName = kernelName;

        String source;
        // getResourceAsStream gives null for a missing file, which is turned into an exception.
        // The stream is closed either way.
        try (InputStream in = ClProgramKernel.class.getResourceAsStream(programFile))
        {
            if (in == null) throw new IllegalArgumentException("OpenCL program not found: " + programFile);
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        IntBuffer errorBuf = BufferUtils.createIntBuffer(1);
        program = CL10.clCreateProgramWithSource(context.getContext(), source, errorBuf);
        Util.checkCLError(errorBuf.get(0));

        // The program is built only for the first device of the context.
        CLDevice device = context.getContext().getInfoDevices().get(0);
        int ret = CL10.clBuildProgram(program, device, "", null);
        if (ret != CL10.CL_SUCCESS)
        {
            // The build log is logged before the program is released and checkCLError throws for
            // ret.
            JavaApplication.log("LWJGL OCL: build of " + programFile + " failed:\n" + program.getBuildInfoString(device, CL10.CL_PROGRAM_BUILD_LOG));
            CL10.clReleaseProgram(program);
            Util.checkCLError(ret);
        }

        kernel = CL10.clCreateKernel(program, kernelName, errorBuf);
        if (errorBuf.get(0) != CL10.CL_SUCCESS)
        {
            // If the kernel cannot be created, the program is released before the error is thrown.
            CL10.clReleaseProgram(program);
            Util.checkCLError(errorBuf.get(0));
        }
    }

    public boolean isFor(String programFile, String kernelName)
    {
        return this.programFile.equals(programFile) && this.kernelName.equals(kernelName);
    }

    public CLKernel getKernel()
    {
        return kernel;
    }

    public void release()
    {
        // The kernel is released first because it was created from the program.
        CL10.clReleaseKernel(kernel);
        CL10.clReleaseProgram(program);
    }
}
