/*
 * A filter whose process leaves the image unchanged. Besides holding its job part, it only reports
 * a computing-time label, looked up once when the class loads.
 */
package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;

public class FilterDuplicate extends FilterBase {

    private volatile int count = 0;

    public FilterDuplicate(int sourceStream, JobPart jobPart) {
	super(jobPart);
    }

    private static final String COMPUTING_TIME_LABEL = JavaApplication.getLabel("ctdupilcate");

    @Override
    public String getComputingTimeProcess() {
	return COMPUTING_TIME_LABEL;
    }

    @Override
    public void process(Image2Process i2pImage) {
    }

}
