package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.profile.Camera;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterBorderCrop;
import org.op.video.filter.FilterUndistort;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Job part that defines the camera parameters needed to correct the distortion.
 * Can also be used to set border crop.
 * 
 */

public class JobPartFisheye extends JobPart {

	private Camera camera = null;
	private double strength = 1;
	
	public JobPartFisheye(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}
	
	public Camera getCamera(){
		return camera;
	}
	
	/**
	 * List of all filters belonging to this job part.
	 * @see org.op.video.job.jobparts.JobPart#getFilters(boolean, org.opencv.core.Size) 
	 */
	@Override
	public List<FilterBase> getFilters(boolean isRealtime, Size fixedJpegOutSize) {
		List<FilterBase> filters = new ArrayList<FilterBase>();
		
		// Border crop runs both before and after undistortion. Both instances read their settings
		// from this part.
		filters.add(new FilterBorderCrop(this));
		//undistort
		filters.add(new FilterUndistort(this));
		//border crop after undistortion
		filters.add(new FilterBorderCrop(this));
		
		return filters;
	}
	
	public double getStrength() {
		return strength;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}
	
	@Override
	public void reset(){
		setEnabled(false);
		// Clearing the camera notifies the job.
		setCamera(null);
		setStrength(1);
	}
	
	public void setCamera(Camera camera) {
		// The one-argument form always notifies the job.
		setCamera(camera, true);
	}
		
	public void setCamera(Camera camera, boolean notifyJob) {
		this.camera = camera;
		if (notifyJob) {
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setStrength(double strength) {
		// A strength change does not notify the job.
		this.strength = strength;
	}
}
