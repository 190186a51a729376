/*
 * Draws a semi-transparent image over each frame. process asks the subclass whether to paint and
 * whether an image exists, builds or reuses a copy scaled for the frame size, and places it where
 * the subclass says. The frame is turned into a BufferedImage, drawn on with Java2D, turned back
 * and copied into the frame's own Mat.
 */
package org.op.video.filter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.op.opencv.CvTools;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public abstract class FilterWatermark extends FilterBase
{
  /**
   * Entries are never removed, so the first scaled watermark built for a size is reused for every
   * later frame of that size. The filter threads share it.
   */
  private final Map<Size, BufferedImage> scaledWatermarks = new ConcurrentHashMap<Size, BufferedImage>();

  public FilterWatermark(JobPart jobPart)
  {
    super(jobPart);
  }

  /**
   * Extra alpha for the SRC_OVER composite: with 0.2, an opaque watermark pixel ends up as a fifth
   * watermark and four fifths frame.
   */
  protected abstract float getAlpha();

  @Override
  public String getComputingTimeProcess()
  {
    return "Watermark";
  }

  /**
   * Factor applied to both sides of the unscaled watermark; it is read only when the cache holds
   * no entry for the frame size.
   */
  protected abstract double getScale(Size imgSize);

  protected abstract BufferedImage getWatermarkBufImg();

  protected Mat getWatermarkMat()
  {
    BufferedImage bufWatermark = getWatermarkBufImg();
    return CvTools.getMat(bufWatermark);
  }

  /**
   * Receives the width after scaling, so the left edge is computed from the size actually drawn.
   */
  protected abstract int getWmX(Size imgSize, int wmWidth);

  protected abstract int getWmY(Size imgSize, int wmHeight);

  protected abstract boolean hasWatermark();

  protected abstract boolean isPaintWatermark();

  @Override
  public void process(Image2Process image2Process)
  {
    if (!isPaintWatermark() || !hasWatermark())
    {
      return;
    }

    final Mat mat = image2Process.getMat();
    final BufferedImage img = CvTools.getImage(mat);

    final Graphics2D graphics = img.createGraphics();

    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    final Size imgSize = mat.size();
    // scaled watermarks are cached per image size
    if (!scaledWatermarks.containsKey(imgSize))
    {

      Mat matWaterMark = getWatermarkMat();

      if (matWaterMark != null)
      {
        double scale = getScale(imgSize);

        // One factor for both sides keeps the aspect ratio: a 400x200 watermark at scale 0.5
        // becomes 200x100.
        Mat matWatermarkScaled = CvTools.resize(matWaterMark, new Size(scale
            * matWaterMark.size().width, scale * matWaterMark.size().height));
        CvTools.release(matWaterMark);

        scaledWatermarks.put(imgSize, CvTools.getImage(matWatermarkScaled));
        CvTools.release(matWatermarkScaled);
      }
    }
    BufferedImage scaledWatermark = scaledWatermarks.get(imgSize);

    final AlphaComposite alphaComposite = AlphaComposite.getInstance(
        AlphaComposite.SRC_OVER, getAlpha());
    graphics.setComposite(alphaComposite);
    graphics.drawImage(scaledWatermark, getWmX(mat.size(),
        scaledWatermark.getWidth()), getWmY(mat.size(),
        scaledWatermark.getHeight()), null);
    graphics.dispose();

    // Copying into the existing Mat updates the frame in place instead of replacing the Mat held
    // by image2Process.
    Mat matWithWaterMark = CvTools.getMat(img);
    matWithWaterMark.copyTo(image2Process.getMat());
    CvTools.release(matWithWaterMark);
  }

}
