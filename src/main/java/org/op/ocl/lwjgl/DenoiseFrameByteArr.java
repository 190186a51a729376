package org.op.ocl.lwjgl;

import java.io.Serializable;

/**
 * The pixel bytes of a DenoiseFrameMat (null when not sent) as they cross RMI.
 */
public class DenoiseFrameByteArr implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final byte[] bytes;
    public final String fileName;
    public final int frameId;

    public DenoiseFrameByteArr(byte[] bytes, String fileName, int frameId)
    {
        this.bytes = bytes;
        this.fileName = fileName;
        this.frameId = frameId;
    }
}
