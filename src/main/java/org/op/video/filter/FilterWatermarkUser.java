/*
 * Draws a user-chosen stored image on frames, with opacity, relative size, enable flag and
 * alignment read from the filter's JobPartWatermark. The base drawing and scaling are reused, but
 * getWatermarkMat and hasWatermark fetch a clone of the stored image by id, so getWatermarkBufImg
 * is not used. Aligned edges keep a margin of 5% of the frame's smaller side.
 */
package org.op.video.filter;

import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FilterWatermarkUser extends FilterWatermark
{
  public FilterWatermarkUser(JobPart jobPart)
  {
    super(jobPart);
  }

  /**
   * The allowed box is the relative size times the frame minus both margins: 1920x1080 with margin
   * 54 and size 0.5 gives 906x486, handed to CvTools.fitIn with the watermark's own size.
   */
  protected Size getActualWmSize(Size imgSize, Size wmSize)
  {
    double relSize = ((JobPartWatermark) getJobPart()).getSize();
    int margin = getMargin(imgSize);
    Size maxWmSize = new Size(relSize * (imgSize.width - 2 * margin), relSize
        * (imgSize.height - 2 * margin));
    return CvTools.fitIn(wmSize.width, wmSize.height, maxWmSize.width,
        maxWmSize.height);
  }

  @Override
  protected float getAlpha()
  {
    return (float) ((JobPartWatermark) getJobPart()).getAlpha();
  }

  private static int getMargin(Size imgSize)
  {
    // Each side is truncated to int before taking 5%: 1920x1080 gives min(96.0, 54.0), so 54.
    double marginPercent = 0.05;
    return (int) Math.min(((int) imgSize.width) * marginPercent,
        ((int) imgSize.height) * marginPercent);
  }

  @Override
  protected double getScale(Size imgSize)
  {
    try
    {
      Mat matWatermark = getWatermarkMat();
      Size wmSize = matWatermark.size();
      CvTools.release(matWatermark);
      Size actualWmSize = getActualWmSize(imgSize, wmSize);

      double scalex = actualWmSize.width / wmSize.width;
      double scaley = actualWmSize.height / wmSize.height;
      // The smaller ratio keeps the whole watermark inside the box. With no stored image the Mat
      // is null, the size call throws and 1 is returned.
      return Math.min(scalex, scaley);
    }
    catch (Exception e)
    {
      return 1;
    }
  }

  @Override
  protected BufferedImage getWatermarkBufImg()
  {
    return null;
  }

  @Override
  protected Mat getWatermarkMat()
  {
    try
    {
      int watermarkId = ((JobPartWatermark) getJobPart()).getWatermarkId();
      // A negative id means none is chosen; hasWatermark then reports false and process draws
      // nothing.
      if (watermarkId < 0)
      {
        return null;
      }
      return CvTools.clone(StoredImageLibrary.getInstance().getImage(watermarkId).getImg());
    }
    catch (Exception e)
    {
      JavaApplication.log(e);
      return null;
    }
  }

  @Override
  protected int getWmX(Size imgSize, int wmWidth)
  {
    int margin = getMargin(imgSize);

    int wmX;
    // 0: left, 2: right, anything else: centered
    if (((JobPartWatermark) getJobPart()).gethAlign() == 0)
    {
      wmX = margin;
    }
    else
      if (((JobPartWatermark) getJobPart()).gethAlign() == 2)
      {
        wmX = (int) (imgSize.width - margin - wmWidth);
      }
      else
      {
        // The frame half is a double and the watermark half an integer division: 1920 and 401 give
        // 960.0 - 200, so 760.
        wmX = (int) (imgSize.width / 2 - wmWidth / 2);
      }
    return wmX;
  }

  @Override
  protected int getWmY(Size imgSize, int wmHeight)
  {
    int margin = getMargin(imgSize);

    int wmY;
    // 3: top, 4: bottom, anything else: centered
    if (((JobPartWatermark) getJobPart()).getvAlign() == 3)
    {
      wmY = margin;
    }
    else
      if (((JobPartWatermark) getJobPart()).getvAlign() == 4)
      {
        wmY = (int) (imgSize.height - margin - wmHeight);
      }
      else
      {
        wmY = (int) (imgSize.height / 2 - wmHeight / 2);
      }
    return wmY;
  }

  @Override
  protected boolean hasWatermark()
  {
    // Each call loads and clones the stored image, and releases the clone.
    Mat matWatermark = getWatermarkMat();
    if (matWatermark != null)
    {
      CvTools.release(matWatermark);
      return true;
    }
    return false;
  }

  @Override
  protected boolean isPaintWatermark()
  {
    return ((JobPartWatermark) getJobPart()).isEnabled();
  }
}
