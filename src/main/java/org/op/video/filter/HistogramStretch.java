package org.op.video.filter;

import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.analyzer.MinMax;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Histogram stretch is a set of methods used to adjust levels, contrast, ... .
 */
public abstract class HistogramStretch
{

  /**
   * Adjust levels
   * 
   * @param low position of the lower black point
   * @param mid position of the middle grey point
   * @param high position of the higher white point
   */
  public abstract void adjustLevels(Mat mat, float low, float mid, float high);

  /**
   * Computes levels from the histogram of the given image when the job is an
   * image without levels yet.
   * 
   * @param mat the image
   * @param job the current job
   */
  protected void computeHistogramIfNecessary(Mat mat, Job job)
  {
    // Runs only for still images that have no stored histogram bounds and no levels set yet.
    if ((job.getAnalysisData().getHistogramMinMax() == null)
        && !job.getJobParts().getColor().hasLevelsAdjustment()
        && job.isImage())
    {
      FrameAnalyzerHistogram frameAnalyzerHistogram = new FrameAnalyzerHistogram(
          0.0003, null);
      long[] histogram = frameAnalyzerHistogram.getHistogram(mat);

      // 0.03% of the pixels may be cut at each end. For 1920x1080 that is 622 pixels (622.08
      // truncated).
      int nbPixels = (int) (0.0003 * mat.width() * mat
          .height());

      MinMax levels = frameAnalyzerHistogram.getHistogramCrop(histogram,
          nbPixels);
      job.getJobParts().getColor().setLevels(levels);
    }
  }

  /**
   * Adds a constant to every pixel
   * 
   * @param increment the value added
   */
  public void increment(Mat mat, int increment)
  {
    if (increment != 0)
    {
      // OpenCV add saturates, so results are clipped to the range of the mat type.
      Core.add(mat, new Scalar(increment), mat);
    }
  }

  /**
   * Multiplies every pixel by a constant
   * 
   * @param multiplicator the factor
   */
  public void multiply(Mat mat, double multiplicator)
  {
    if (multiplicator != 1.0)
    {
      // OpenCV multiply also saturates to the range of the mat type.
      Core.multiply(mat, new Scalar(multiplicator), mat);
    }
  }

  /**
   * Stretches the histogram of a movie
   * 
   * @param job the current movie
   */
  public void stretchHistogram(Mat mat, Job job, JobPartColor color)
  {
    // Levels are computed before the check, so when color is the job's color part, the first image
    // already gets adjusted.
    computeHistogramIfNecessary(mat, job);
    if (color.hasLevelsAdjustment())
    {
      // Levels are stored as fractions of 0..1 and scaled to 0..255, so 0.1 becomes 25.5.
      adjustLevels(mat, (float) (255 * color.getLevelsLow()),
          (float) (255 * color.getLevelsMid()),
          (float) (255 * color.getLevelsHigh()));
    }
  }
}
