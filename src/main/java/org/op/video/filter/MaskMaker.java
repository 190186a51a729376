package org.op.video.filter;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Makes any operations with masks.
 */
public class MaskMaker
{

  /**
   * Builds a grey image from mask values between 0 and 1.
   * 
   * @param mask the mask values, row by row
   * @param sx the width
   * @param sy the height
   * @return the mask image
   */
  public Mat getMask(float[] mask, int sx, int sy)
  {
    // Rows are sy and columns sx, so mask must hold at least sx*sy values in row order. All three
    // channels get the same value.
    Mat matMask = new Mat(sy, sx, CvType.CV_8UC3);

    int position = 0;
    for (int y = 0; y < matMask.rows(); y++)
    {
      for (int x = 0; x < matMask.cols(); x++)
      {
        // 1.0 maps to 255 and 0.5 to 127. Values above 1 wrap through the byte cast: 1.2 gives
        // 306, stored as 50.
        byte b = (byte) (int) (255.0 * mask[position]);
        matMask.put(y, x, new byte[]
        { b, b, b });
        position++;
      }
    }

    return matMask;
  }

  /**
   * Reads mask values between 0 and 1 from the first channel of an image.
   * 
   * @return the mask values, row by row
   */
  public float[] getMask(Mat mat)
  {
    float[] mask = new float[mat.rows() * mat.cols()];
    int position = 0;
    for (int y = 0; y < mat.rows(); y++)
    {
      for (int x = 0; x < mat.cols(); x++)
      {
        // Only the first channel is read, so 255 gives 1.0.
        mask[position] = (float) (mat.get(y, x)[0] / 255.d);
        position++;
      }
    }
    return mask;
  }
}
