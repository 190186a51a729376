/*
 * Holds a corner radius and a fill color for a job and turns them into a single
 * FilterRoundedCorners. The setters notify the job only when the value actually changes.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterRoundedCorners;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartRoundedCorners extends JobPart {

	public static final Color DEFAULT_COLOR = Color.decode("#ffffff");
	public static final double DEFAULT_RADIUS = 0;

	private double radius = DEFAULT_RADIUS;
	private Color color = DEFAULT_COLOR;

	public JobPartRoundedCorners(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	public Color getColor() {
		return color;
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		list.add(new FilterRoundedCorners(this));
		return list;
	}

	public double getRadius() {
		return radius;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	/**
	 * Goes through the setters, so the job is notified only for values that differ from their
	 * defaults.
	 */
	@Override
	public void reset() {
		setEnabled(false);
		setRadius(0);
		setColor(DEFAULT_COLOR);
	}

	public void setColor(Color color) {
		// A null color throws NullPointerException here.
		if (!color.equals(this.color)) {
			this.color = color;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setRadius(double radius) {
		// Clamped to the range 0 to 1 before the comparison, so out-of-range values that clamp to
		// the current radius are ignored.
		radius = MathTools.clamp(radius, 0, 1);
		if (radius != this.radius) {
			this.radius = radius;
			job.changed(doUpdateJobThumbnail);
		}
	}

}
