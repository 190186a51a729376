package org.op.ocl.lwjgl;

import org.opencv.core.Mat;

/**
 * An RGBA frame for the OpenCL denoise, with the file and frame it comes from.
 */
public class DenoiseFrameMat
{
    public final Mat matRgba;
    public final String fileName;
    public final int frameId;

    public DenoiseFrameMat(Mat matRgba, String fileName, int frameId)
    {
        this.matRgba = matRgba;
        this.fileName = fileName;
        this.frameId = frameId;
    }
}
