package org.op.video.job.jobparts;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterNoiseSingleFrame;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Job part used to reduce image sensor noise.
 * Contains all settings for denoising like device and strength.
 * 
 */

public class JobPartNoise extends JobPart {
	
	   
    /**
	 * Denoising device.
	 * "cpu" unless OpenCL is enabled.
	 */
	private String denoiseDevice = null;
	
	private double strength = 3;

	/**
	 * Should multiple frames be used for denoising?
	 */
	private boolean multiFrames = false;
	
	
	public JobPartNoise(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
		
		// A new part always starts on the cpu.
		denoiseDevice = "cpu";
	}	
	
	public String getDenoiseDevice() {
		return denoiseDevice;
	}
	
	/**
	 * List of all filters belonging to this job part.
	 * @see org.op.video.job.jobparts.JobPart#getFilters(boolean, org.opencv.core.Size) 
	 */
	@Override
	public List<FilterBase> getFilters(boolean isRealtime, Size fixedJpegOutSize) {
		List<FilterBase> filters = new ArrayList<FilterBase>();
		filters.add(new FilterNoiseSingleFrame(this));
		return filters;
	}

	public double getStrength() {
		return strength;
	}
	
	public boolean isMultiFrames() {
		//multiple frames are only used with a device other than the cpu
		return multiFrames && !denoiseDevice.equals("cpu");
	}
	
	@Override
	public boolean needsAnalysis() {
		return false;
	}
	
	@Override
	public void reset() {
		// Each call notifies the job separately. setEnabled notifies again only if the state
		// changes.
		setStrength(3);
		setDenoiseDevice("cpu");
		setMultiFrames(false);
		setEnabled(false);
	}

	public void setDenoiseDevice(String denoiseDevice) {
		// The one-argument form always notifies the job.
		setDenoiseDevice(denoiseDevice, true);
	}
	
	public void setDenoiseDevice(String denoiseDevice, boolean notifyJob) {
		this.denoiseDevice = denoiseDevice;
		
		//make sure opencl is available
		try {
			if (!this.denoiseDevice.equals("cpu") && !LwjglClProcessor.getInstance().isOpenClEnabled()) {
				this.denoiseDevice = "cpu";
			}
		} catch (RemoteException e) {
			this.denoiseDevice = "cpu";
		}
		
		if (notifyJob) {
			job.changed(doUpdateJobThumbnail);
		}
	}
	
	/**
	 * Enables, disables multiframe.
	 * @param value
	 */
	public void setMultiFrames(boolean value) {
		this.multiFrames = value;
		// Notifies the job even when the value is unchanged.
		job.changed(doUpdateJobThumbnail);
	}
	
	public void setStrength(double strength) {
		this.strength = strength;
		job.changed(doUpdateJobThumbnail);
	}
}
