/*
 * Base job part whose size-affecting setting changes go through adjustSizeAffectingSetting, which
 * compares getAdjustedSize before and after running the change and notifies the obsSizeChanged
 * observers when it differs.
 */
package org;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.opencv.core.Size;

public abstract class SizeAffectingJobPart extends JobPart {

    private boolean suppressSizeNotify = false;
    public List<Delegs.VoidObserver> obsSizeChanged = new ArrayList<>();

    public SizeAffectingJobPart(Job parent, boolean doUpdateJobThumbnail, boolean suppressSizeNotify) {
        super(parent, doUpdateJobThumbnail);
        this.suppressSizeNotify = suppressSizeNotify;
    }

    public void adjustSizeAffectingSetting(Runnable r) {
    	Size oldSize = null;
    	// A failure reading the old size is swallowed; the change still runs, but no comparison or
    	// notification follows.
    	try { oldSize = getAdjustedSize(); } catch(Exception ex) { }
        r.run();
        if (oldSize != null) {
        	// Observers fire only when the recomputed size differs from the one before the change.
        	Size newSize = getAdjustedSize();
            // Disabled parts and parts built with suppressSizeNotify never notify.
            if (enabled && !suppressSizeNotify && !newSize.equals(oldSize)) {
                for (Delegs.VoidObserver obs : obsSizeChanged)
                    obs.invoke();
            }
        }
    }

    public abstract Size getAdjustedSize();
}
