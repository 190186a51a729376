/*
 * Holds the host-side arrays, direct NIO buffers and result Mats that process reuses between
 * calls, and reallocates them only when the frame size or channel count changes. The constructor
 * sizes everything for 1 x 1 x 1, so every array and buffer exists before the first real size is
 * set.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.op.opencv.CvTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class LwjglProcessingBuffers
{
    private int width = -1;
    private int height = -1;
    private int channels = -1;

    private float[] resultArr = null;
    private byte[] inByteArr = null;
    private Mat resultFloatMat = CvTools.createMat();
    private Mat resultIntMat = CvTools.createMat();
    private FloatBuffer outImgBuffer = null;
    private ByteBuffer inImgBuffer = null;

    public LwjglProcessingBuffers()
    {
        setSize(1, 1, 1);
    }

    public byte[] getInByteArr()
    {
        return inByteArr;
    }

    public ByteBuffer getInImgBuffer()
    {
        return inImgBuffer;
    }

    public FloatBuffer getOutImgBuffer()
    {
        return outImgBuffer;
    }

    public float[] getResultArr()
    {
        return resultArr;
    }

    public Mat getResultFloatMat()
    {
        return resultFloatMat;
    }

    public Mat getResultIntMat()
    {
        return resultIntMat;
    }

    public void setSize(int width, int height, int channels)
    {
        // Unchanged sizes keep every allocation, so repeated frames of one size allocate nothing.
        if (width != this.width || height != this.height || this.channels != channels)
        {
            this.width = width;
            this.height = height;
            this.channels = channels;

            resultArr = new float[this.width * this.height * this.channels];
            inByteArr = new byte[this.width * this.height * this.channels];

            // The old Mats are released before being replaced, and both result Mats are 4-channel
            // whatever channels is.
            CvTools.release(resultFloatMat);
            resultFloatMat = CvTools.createMat(new Size(this.width, this.height), CvType.CV_32FC4);

            CvTools.release(resultIntMat);
            resultIntMat = CvTools.createMat(new Size(this.width, this.height), CvType.CV_8UC4);

            // Capacity is four times the element count, e.g. 640 x 480 x 4 channels gives
            // 4,915,200 floats.
            outImgBuffer = BufferUtils.createFloatBuffer(4 * this.width * this.height * this.channels);
            inImgBuffer = BufferUtils.createByteBuffer(this.width * this.height * this.channels);
        }
    }
}
