/*
 * Uses the shake settings it inherits, but produces a FilterShake2Pass that also carries a
 * two-pass flag; images get no filter.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterShake2Pass;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartShake2Pass extends JobPartShake {

	private boolean twoPass = false;

	public JobPartShake2Pass(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		if (!job.isImage()) {
			list.add(new FilterShake2Pass(forPreview, isTwoPass(), this));
		}
		return list;
	}

	public boolean isTwoPass() {
		return twoPass;
	}

	/**
	 * Does not notify the job, and the new value reaches only filters created after the change.
	 */
	public void setTwoPass(boolean twoPass) {
		this.twoPass = twoPass;
	}

}
