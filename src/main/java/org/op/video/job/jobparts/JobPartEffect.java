/*
 * Stores one job's full-image effect settings (effect name, opacity, blend mode) and supplies a
 * FilterEffect built on this object, which reads them when rendering.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterEffect;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Full image effects.
 *     
 *
 */

public class JobPartEffect extends JobPart {

	private String effectName = null;
	private double opacity = 1;	
	private int blendMode = 0;
	
	
	public JobPartEffect(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	
	public int getBlendMode() {
		return blendMode;
	}

	public String getEffectName() {
		return effectName;
	}

	/**
	 * List of all filters belonging to this job part.
	 * @see org.op.video.job.jobparts.JobPart#getFilters(boolean, org.opencv.core.Size) 
	 */
	@Override
	public List<FilterBase> getFilters(boolean isRealtime, Size fixedJpegOutSize) {
		// Both arguments are ignored; each call builds a new list holding one filter.
		List<FilterBase> filters = new ArrayList<FilterBase>();
		
		//normal filter
		filters.add(new FilterEffect(this));		
		
		//return list
		return filters;
	}


	public double getOpacity() {
		return opacity;
	}


	@Override
	public boolean needsAnalysis() {
		return false;
	}
	
	@Override
	public void reset() {
		setEnabled(false);
		
		// Fields are reset directly, so apart from what setEnabled does, no job.changed call is
		// made.
		effectName = null;
		opacity = 1;
		blendMode = 0;
	}
	
	
	/**
	 * Blend mode changes are stored without notifying the job.
	 */
	public void setBlendMode(int mode) {
		this.blendMode = mode;
	}

	public void setEffectName(String effectName) {
		this.effectName = effectName;	
		job.changed(true); //always update job thumbnail
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Adds nothing to the base behaviour, so job.changed runs only when the value actually
		// changes.
		super.setEnabled(enabled);
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
		job.changed(true); //always update job thumbnail
	}

}
