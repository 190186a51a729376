/*
 * Stamps a fixed semi-transparent image in the centre of frames in beta builds and in unlicensed
 * builds. Both images are loaded once, when the class loads. Beta builds pick the beta image,
 * others the trial image, and a missing image turns painting off through hasWatermark.
 */
package org.op.video.filter;

import java.awt.image.BufferedImage;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.numbers.MathTools;
import org.op.video.job.jobparts.JobPart;
import org.opencv.core.Size;

public class FilterWatermarkBetaDemo extends FilterWatermark
{

  public static final String WATERMARK_BETA_STR = "watermark_beta"; //$NON-NLS-1$

  public static final String WATERMARK_TRIAL_STR = "watermark_trial"; //$NON-NLS-1$

  private static BufferedImage trialImage = null;

  private static BufferedImage betaImage = null;

  private boolean licensed = false;

  /**
   * A failed lookup or load leaves that image null instead of failing class loading.
   */
  static
  {
    try
    {
      String path = JavaApplication.getApp().getString(WATERMARK_TRIAL_STR);
      trialImage = ResourceLoader.getImage(FilterWatermarkBetaDemo.class
          .getResourceAsStream(path));
    }
    catch (Exception e)
    {
      trialImage = null;
    }
    try
    {
      String path = JavaApplication.getApp().getString(WATERMARK_BETA_STR);
      betaImage = ResourceLoader.getImage(FilterWatermarkBetaDemo.class
          .getResourceAsStream(path));
    }
    catch (Exception e)
    {
      betaImage = null;
    }

  }

  public FilterWatermarkBetaDemo(JobPart jobPart)
  {
    super(jobPart);
  }

  @Override
  protected float getAlpha()
  {
    return 0.2f;
  }

  @Override
  protected double getScale(Size imgSize)
  {
    int wmWidth = trialImage.getWidth();
    // Aims for three quarters of the frame width, measured against the trial image: a 1920 wide
    // frame and a 960 wide image give 1.5, held to the 1.0 bound.
    return MathTools.clamp(.75 * imgSize.width / wmWidth, .05, 1.0);
  }

  @Override
  protected BufferedImage getWatermarkBufImg()
  {
    if (JavaApplication.getApp().isBetaVersion())
    {
      return betaImage;
    }
    return trialImage;
  }

  @Override
  protected int getWmX(Size imgSize, int wmWidth)
  {
    // The cast applies to the difference before integer halving: 1920 minus 400 gives 760.
    return ((int) (imgSize.width - wmWidth) / 2);
  }

  @Override
  protected int getWmY(Size imgSize, int wmHeight)
  {
    return ((int) (imgSize.height - wmHeight) / 2);
  }

  @Override
  protected boolean hasWatermark()
  {
    if (getWatermarkBufImg() != null)
    {
      return true;
    }
    return false;
  }

  @Override
  protected boolean isPaintWatermark()
  {
    if (JavaApplication.getApp().isBetaVersion())
    {
      return true;
    }

    // Only a positive result is kept, so once a nonzero license level is seen painting stays off
    // for this filter, while a zero level is checked again on every frame.
    if (licensed)
    {
      return false;
    }

    if (JavaApplication.getApp().getLicenseLevel() == 0)
    {
      licensed = false;
    }
    else
    {
      licensed = true;
    }
    if (!licensed)
    {
      return true;
    }
    return false;
  }

}
