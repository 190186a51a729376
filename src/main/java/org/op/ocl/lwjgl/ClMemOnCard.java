/*
 * Keeps one OpenCL read-only image per OpenCV Mat, uploaded by save and looked up by getClMem, so
 * a frame's pixels can stay on the device between calls. The map owns each image. release frees
 * all of them, and releaseNotIn frees those whose Mat is absent from a given array, so a caller
 * can keep only its current set of frames. A failed upload stores null for that Mat; getClMem then
 * returns null, and both release paths skip it.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLMem;
import org.lwjgl.opencl.Util;
import org.op.tools.app.JavaApplication;
import org.opencv.core.Mat;

public class ClMemOnCard
{
    private HashMap<Mat, CLMem> memByMat = new HashMap<>();
    private IntBuffer errorBuf = BufferUtils.createIntBuffer(1);

    public CLMem getClMem(Mat image) { return memByMat.get(image); }

    /**
     * Compares by reference, so an equal but distinct Mat counts as absent.
     */
    private static boolean containsMat(Mat mat, Mat[] mats)
    {
        for (int i = 0; i < mats.length; i++)
        {
            if (mats[i] == mat) return true;
        }
        return false;
    }

    public void release()
    {
        for (CLMem mem : memByMat.values()) releaseMem(mem);
        memByMat.clear();
    }

    private static void releaseMem(CLMem mem)
    {
        if (mem != null) CL10.clReleaseMemObject(mem);        
    }

    public void releaseNotIn(Mat[] mats)
    {
        // Keys are gathered first and removed afterwards, because removing from the map while
        // iterating its key set would break the iteration.
        List<Mat> matsToReleaseList = new ArrayList<Mat>();
        for (Mat m : memByMat.keySet())
        {
            if (!containsMat(m, mats)) matsToReleaseList.add(m);
        }
        for (Mat m : matsToReleaseList)
        {
            releaseMem(memByMat.get(m));
            memByMat.remove(m);
        }
    }

    public void save(ClExecutionContext executionContext, Mat image, ByteBuffer format, PointerBuffer origin, PointerBuffer region)
    {
        CLMem mem = null;
        try
        {
            int width = image.width();
            int height = image.height();
            // One byte per channel value, e.g. 640 x 480 x 4 channels gives 1,228,800 bytes.
            int pixelCount = width * height * image.channels();
            byte[] imgArr = new byte[pixelCount];
            image.get(0, 0, imgArr);
            ByteBuffer imgBuffer = BufferUtils.createByteBuffer(pixelCount);
            imgBuffer.put(imgArr);
            // Rewinding after put returns the position to 0, so the create and write calls see the
            // whole buffer.
            imgBuffer.rewind();
            mem = CL10.clCreateImage2D(executionContext.getContext(), CL10.CL_MEM_COPY_HOST_PTR | CL10.CL_MEM_READ_ONLY, format, width, height, 0, imgBuffer, errorBuf);
            int ret = CL10.clEnqueueWriteImage(executionContext.getQueue(), mem, CL10.CL_TRUE, origin, region, 0, 0, imgBuffer, null, null);
            Util.checkCLError(ret);
            memByMat.put(image, mem);
        }
        catch (Exception ex)
        {
            // A created image is released, and null is stored so that getClMem returns null for
            // this Mat.
            if (mem != null && mem.isValid()) releaseMem(mem);
            memByMat.put(image, null);
            JavaApplication.log(ex);
        }
    }
}
