/*
 * Holds the settings for a user watermark: opacity, size, horizontal and vertical alignment codes,
 * and the watermark id. A single FilterWatermarkUser reads them. Each setter notifies the job only
 * when its value changes.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterWatermarkUser;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartWatermark extends JobPart {

	public static final double DEFAULT_ALPHA = 1;
	public static final double DEFAULT_SIZE = 0.1;
	public static final int DEFAULT_HALIGN = 2;
	public static final int DEFAULT_VALIGN = 4;

	/**
	 * None of these values is range-checked here.
	 */
	private double alpha = DEFAULT_ALPHA;
	private double size = DEFAULT_SIZE;
	private int hAlign = DEFAULT_HALIGN;
	private int vAlign = DEFAULT_VALIGN;
	/**
	 * Starts at -1 and returns to -1 on reset.
	 */
	private int watermarkId = -1;

	public JobPartWatermark(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	public double getAlpha() {
		return alpha;
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		list.add(new FilterWatermarkUser(this));
		return list;
	}

	public int gethAlign() {
		return hAlign;
	}

	public double getSize() {
		return size;
	}

	public int getvAlign() {
		return vAlign;
	}

	public int getWatermarkId() {
		return watermarkId;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	/**
	 * Restores the defaults and sends a single change notice. Unlike most reset methods in these
	 * job parts, it does not call setEnabled(false).
	 */
	@Override
	public void reset() {
		size = DEFAULT_SIZE;
		alpha = DEFAULT_ALPHA;
		hAlign = DEFAULT_HALIGN;
		vAlign = DEFAULT_VALIGN;
		watermarkId = -1;
		getJob().changed(doUpdateJobThumbnail);
	}

	public void setAlpha(double alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			getJob().changed(doUpdateJobThumbnail);
		}
	}

	public void sethAlign(int hAlign) {
		if (this.hAlign != hAlign) {
			this.hAlign = hAlign;
			getJob().changed(doUpdateJobThumbnail);
		}
	}

	public void setSize(double size) {
		if (this.size != size) {
			this.size = size;
			getJob().changed(doUpdateJobThumbnail);
		}
	}

	public void setvAlign(int vAlign) {
		if (this.vAlign != vAlign) {
			this.vAlign = vAlign;
			getJob().changed(doUpdateJobThumbnail);
		}
	}

	public void setWatermarkId(int watermarkId) {
		if (this.watermarkId != watermarkId) {
			this.watermarkId = watermarkId;
			getJob().changed(doUpdateJobThumbnail);
		}
	}

}
