/*
 * Base for frame filters: keeps the job part given at construction, makes each subclass supply a
 * computing-time label and a process step, and defaults the reference compute time to 10.
 */
package org.op.video.filter;

import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;

public abstract class FilterBase {

    private final JobPart jobPart;

    public FilterBase(JobPart jobPart) {
	this.jobPart = jobPart;
    }

    public abstract String getComputingTimeProcess();

    public JobPart getJobPart() {
	return jobPart;
    }

    /**
     * used to define how long this filter takes to calculate
     */
    public int getReferenceComputeTime() {
	return 10;
    }

    /**
     * Nothing is returned, so results reach the caller through the passed image, for example via
     * setMat.
     */
    public abstract void process(Image2Process i2pImage);
}
