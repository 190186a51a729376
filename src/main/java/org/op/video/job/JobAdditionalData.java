/*
 * Persistable per-job data holding an optional float overlay mask, stored under one key in the
 * S_DATA_ADDITIONAL column. Setting the mask schedules a change on the owning job and marks the
 * data dirty, and marking it dirty fires this object's own observers.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.misc.ArrayTools;
import org.op.tools.observers.Delegs.VoidObserver;

public class JobAdditionalData extends PersistableJobData
{
	public static boolean equals(JobAdditionalData data1, JobAdditionalData data2)
	{
		// Null-safe: two nulls are equal, exactly one null is unequal, and otherwise the masks are
		// compared with ArrayTools.equals.
		if(data1 == null && data2 == null)
		{
			return true;
		}
		else if(data1 == null && data2 != null || data1 != null && data2 == null)
		{
			return false;
		}
		else
		{
			return ArrayTools.equals(data1.getOverlayMask(), data2.getOverlayMask());
		}
	}

	public JobAdditionalData(Job job)
	{
		this.job = job;
	}

	@Override
	public void copyFrom(PersistableJobData data)
	{
		// The cast throws ClassCastException for any other data type; a source without a mask
		// leaves this mask as it is.
		JobAdditionalData ad = (JobAdditionalData) data;
		if(ad.getOverlayMask() != null)
		{
			this.setOverlayMask(ad.getOverlayMask());
		}
	}

	@Override
	public String getDbColumn()
	{
		return "S_DATA_ADDITIONAL";
	}

	public float[] getOverlayMask()
	{
		return this.overlayMask;
	}

	@Override
	public HashMap<String, Object> getPersistableData()
	{
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put(MASKEDOVERLAY_MASK, this.overlayMask);
		return ret;
	}

	@Override
	public synchronized void setDirty(boolean dirty)
	{
		super.setDirty(dirty);
		// Observers are told only when the data becomes dirty, not when it is cleaned, and they
		// run under this object's monitor.
		if(dirty)
		{
			for(final VoidObserver obs : this.obsDataChanged)
			{
				if(obs != null)
				{
					obs.invoke();
				}
			}
		}
	}

	public void setOverlayMask(float[] overlayMask)
	{
		// A null never replaces an existing mask; null is accepted only while no mask is set.
		if(overlayMask == null && this.overlayMask != null)
		{
			return;
		}
		this.overlayMask = overlayMask;
		if(this.job != null)
		{
			this.job.changed(false);
		}
		this.setDirty(true);
	}

	@Override
	public void setPersistedData(HashMap<String, Object> persistedData)
	{
		try
		{
			// A missing key gives null and a value of the wrong type lands in the catch; in both
			// cases an existing mask is kept.
			this.setOverlayMask((float[]) persistedData.get(MASKEDOVERLAY_MASK));
		}
		catch(Exception e)
		{
			this.setOverlayMask(null);
		}
	}

	public static final String MASKEDOVERLAY_MASK = "maskedoverlay_mask_v2";

	private float[] overlayMask = null;
	private final Job job;

	public final List<VoidObserver> obsDataChanged = new ArrayList<VoidObserver>();

}
