package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Base class for one part of a Job. 
 * 
 */
public abstract class JobPart {

	/**
	 * Whether job part changes should cause an update of the job thumbnail.
	 */
	protected boolean doUpdateJobThumbnail = true;

	public final List<Delegs.VoidObserver> obsEnabledChanged = new ArrayList<Delegs.VoidObserver>();
	protected Job job;
	public boolean enabled = false;
	
	
	/**
	 * Creates a new job part and assigns the job to it.
	 * 
	 * @param job the job it belongs to
	 * @param doUpdateJobThumbnail whether job part changes should cause an update of the job thumbnail
	 */
	public JobPart(Job job, boolean doUpdateJobThumbnail) {
		this.job = job;
		this.doUpdateJobThumbnail = doUpdateJobThumbnail;
	}
	
	/**
	 * Object.clone copies fields shallowly, so the clone shares the observer list with the
	 * original. Returns null if cloning throws.
	 */
	public JobPart clone(Job newJob) {
		try {
			JobPart clone = (JobPart) clone();
			clone.setJob(newJob);
			return clone;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Passes no fixed JPEG size.
	 */
	public final List<FilterBase> getFilters(boolean preview) {
		return getFilters(preview, null);
	}
	
	public abstract List<FilterBase> getFilters(boolean preview, Size fixedJpegSize);
	
	public Job getJob() {
		return job;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public abstract boolean needsAnalysis();
	
	public abstract void reset();
	
	public void setEnabled(boolean enabled) {
		// Observers and job.changed fire only on an actual change. Null observers are skipped.
		if (enabled!=this.enabled) {
			this.enabled = enabled;
			
			for(Delegs.VoidObserver o : obsEnabledChanged) {
				if (o!=null) {
					o.invoke();
				}
			}
			job.changed(doUpdateJobThumbnail);
		}
	}
	
	public void setJob(Job job) {
		this.job = job;	
	}
}
