/*
 * Holds one job's colour-grading settings (levels, exposure, saturation, temperature, tint, shadow
 * and highlight recovery and tinting, vignette, black and white point) and gives the renderer a
 * FilterColorContrast built on this object, so the filter reads whatever values are current. The
 * setters for exposure, levels, saturation, temp, tint and the two recovery values call
 * job.changed with doUpdateJobThumbnail, while the colour, strength, vignette and point setters
 * only store the value. Auto levels ties into the job's analysis data: needsAnalysis asks for
 * histogram analysis once it is requested, and isAutoLevels checks the current levels against the
 * analysed min, mid and max.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.video.analyzer.MinMax;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterColorContrast;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Job part that holds values for the color setting levels, mid, high, temp, tint, ...
 *     
 *
 */

public class JobPartColor extends JobPart {

	private static final Color DEFAULT_HIGHLIGHT_COLOR = Color.decode("#ffc800");
	private static final Color DEFAULT_SHADOW_COLOR = Color.decode("#331a80");
	/**
	 * Tolerance shared by hasLevelsAdjustment and isAutoLevels when comparing levels on the 0-1
	 * scale.
	 */
	private static double epsilon = 0.004;
	
	private double levelsLow = 0;
	private double levelsMid = 0.5;
	private double levelsHigh = 1;
	
	private double saturation = 1;
	
	private double exposure = 0;
	
	private int temp = 0;
	private int tint = 0;

	private int shadowRecovery = 0;
	private int highlightRecovery = 0;

	/**
	 * Black and white point default to 0 and 255; their setters store any value without a range
	 * check and without notifying the job.
	 */
	private int blackPoint = 0;
	private int whitePoint = 255;
	private boolean autoLevelsRequested = false;
	
	private int shadowColorStrength = 0;
	private int highlightColorStrength = 0;		
	
	private int vignette = 0;
	
	private Color shadowColor = DEFAULT_SHADOW_COLOR;
	private Color highlightColor = DEFAULT_HIGHLIGHT_COLOR;
	
	
	public JobPartColor(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	public int getBlackPoint() {
		return blackPoint;
	}

	public double getExposure() {
		return exposure;
	}

	/**
	 * List of all filters belonging to this job part.
	 * @see org.op.video.job.jobparts.JobPart#getFilters(boolean, org.opencv.core.Size) 
	 */
	@Override
	public List<FilterBase> getFilters(boolean isRealtime, Size fixedJpegOutSize) {
		// A new list and a new filter are built on each call, and neither argument changes the
		// result.
		List<FilterBase> filters = new ArrayList<FilterBase>();
		
		//normal filter
		filters.add(new FilterColorContrast(this));		
		
		//return list
		return filters;
	}

	public Color getHighlightColor() {
		return highlightColor;
	}
	
	public int getHighlightColorStrength() {
		return highlightColorStrength;
	}
	
	public int getHighlightRecovery() {
		return highlightRecovery;
	}

	public double getLevelsHigh() {
		return levelsHigh;
	}

	public double getLevelsLow() {
		return levelsLow;
	}

	public double getLevelsMid() {
		return levelsMid;
	}

	public double getSaturation() {
		return saturation;
	}

	public Color getShadowColor() {
		return shadowColor;
	}
	
	public int getShadowColorStrength() {
		return shadowColorStrength;
	}
	
	public int getShadowRecovery() {
		return shadowRecovery;
	}

	public int getTemp() {
		return temp;
	}
	
	public int getTint() {
		return tint;
	}
	
	public int getVignette() {
		return vignette;
	}

	public int getWhitePoint() {
		return whitePoint;
	}
	
	public boolean hasLevelsAdjustment() {
		// Counts as adjusted only when a level is more than epsilon away from its neutral value;
		// for example low 0.003, mid 0.5 and high 0.997 give false, while high 0.99 gives true
		// because 0.99 is below 0.996.
		return levelsLow>epsilon || levelsHigh<(1-epsilon) || Math.abs(levelsMid-0.5)>epsilon;
	}
	
	public boolean isAutoLevels() {
		// Without analysed min-max data there is nothing to compare against, so auto levels is
		// reported as off.
		MinMax minMax = job.getAnalysisData().getHistogramMinMax();
		if (minMax!=null) {
			return  Math.abs(levelsLow-minMax.min)<epsilon && 
					Math.abs(levelsMid-minMax.mid)<epsilon && 
					Math.abs(levelsHigh-minMax.max)<epsilon;
		}
		return false;
	}
	
	public boolean isAutoLevelsRequested() {
		return autoLevelsRequested;
	}

	@Override
	public boolean needsAnalysis() {
		//needs analysis if a video has no histogram data yet and auto levels were requested
		boolean needsAnalysis =  !job.isImage() && (job.getAnalysisData().getHistogramHist()==null || job.getAnalysisData().getHistogramMinMax()==null);
		// A missing histogram or missing min-max data each trigger analysis, but only while
		// autoLevelsRequested is true.
		return needsAnalysis && autoLevelsRequested;
	}
	
	@Override
	public void reset() {
		// Disabling comes first, each notifying setter below then calls job.changed once more, and
		// autoLevelsRequested keeps its current value.
		setEnabled(false);
		
		setExposure(0);
		setLevels(0, 0.5, 1);
		setSaturation(1);
		setTemp(0);	
		setTint(0);	
		
		setShadowRecovery(0);
		setHighlightRecovery(0);
		setShadowColor(DEFAULT_SHADOW_COLOR);
		setShadowColorStrength(0);
		setHighlightColor(DEFAULT_HIGHLIGHT_COLOR);
		setHighlightColorStrength(0);
		setVignette(0);
		
		setWhitePoint(255);
		setBlackPoint(0);
	}
	
	public void setAutoLevelsRequested(boolean isActive) {
		this.autoLevelsRequested = isActive;
	}

	public void setBlackPoint(int blackPoint) {
		this.blackPoint = blackPoint;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The job is notified on every call, even when enabled is unchanged and super.setEnabled
		// did nothing; when the value did change, job.changed runs twice.
		job.changed(doUpdateJobThumbnail);
	}

	public void setExposure(double exposure) {
		this.exposure = MathTools.clamp(exposure, -4, 4); //clamp to -4..4
		job.changed(doUpdateJobThumbnail);
	}
	
	/**
	 * Colour, colour strength and vignette values are stored without notifying the job.
	 */
	public void setHighlightColor(Color highlightColor) {
		this.highlightColor = highlightColor;
	}

	public void setHighlightColorStrength(int highlightColorStrength) {
		this.highlightColorStrength = highlightColorStrength;		
	}
	
	public void setHighlightRecovery(int highlightRecovery) {
		this.highlightRecovery = highlightRecovery;	
		job.changed(doUpdateJobThumbnail);
	}
	
	/**
	 * All levels are expected to be 0-1, where low==0, mid==0.5 and high==1 is no change.
	 * @param low
	 * @param mid
	 * @param high
	 */
	public void setLevels(double low, double mid, double high) {
		// Values are stored as given, with no range check.
		this.levelsLow = low;
		this.levelsMid = mid;
		this.levelsHigh = high;
		job.changed(doUpdateJobThumbnail);
	}		

	public void setLevels(MinMax minmax) {
		// The analysed min, mid and max become low, mid and high.
		setLevels(minmax.min, minmax.mid, minmax.max);
		job.changed(doUpdateJobThumbnail);
	}

	public void setSaturation(double saturation) {
		this.saturation = saturation;
		job.changed(doUpdateJobThumbnail);
	}
	
	public void setShadowColor(Color shadowColor) {
		this.shadowColor = shadowColor;
	}
	
	public void setShadowColorStrength(int shadowColorStrength) {
		this.shadowColorStrength = shadowColorStrength;		
	}
	
	public void setShadowRecovery(int shadowRecovery) {
		this.shadowRecovery = shadowRecovery;
		job.changed(doUpdateJobThumbnail);
	}

	public void setTemp(int temp) {
		this.temp = temp;
		job.changed(doUpdateJobThumbnail);
	}

	public void setTint(int tint) {
		this.tint = tint;
		job.changed(doUpdateJobThumbnail);
	}
	
	public void setVignette(int vignette) {
		this.vignette = vignette;
	}
	
	public void setWhitePoint(int whitePoint) {
		this.whitePoint = whitePoint;
	}
}
