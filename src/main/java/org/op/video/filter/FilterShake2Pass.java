package org.op.video.filter;

import org.op.video.job.jobparts.JobPartShake2Pass;

/**
 * Stabiliser of JobPartShake2Pass; the part itself reads whether two passes are used.
 */
public class FilterShake2Pass extends FilterShake {

	public FilterShake2Pass(boolean resizeBack, boolean twoPass, JobPartShake2Pass jobPart) {
		super(resizeBack, jobPart);
	}
}
