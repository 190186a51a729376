/*
 * Keeps the job's text overlays sorted by start frame and provides the texts to draw at a given
 * frame, along with list labels, through a single FilterText. When an overlay is added or removed,
 * a thumbnail update is requested only if that overlay starts at frame 0.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterText;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.op.video.job.JobTools;
import org.opencv.core.Size;

public class JobPartText extends JobPart {

	private final List<TextOverlay> overlays = new ArrayList<>();

	public JobPartText(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	public void add(TextOverlay overlay) {
		overlays.add(overlay);
		sortOverlays();
		// Only an overlay that starts at frame 0 can change the thumbnail.
		job.changed(overlay.getStartFrame() == 0);
	}

	public void clear() {
		overlays.clear();
		job.changed(true);
	}

	/**
	 * Returns null for an index that is out of range instead of throwing.
	 */
	public TextOverlay get(int index) {
		try {
			return overlays.get(index);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		list.add(new FilterText(this, forPreview));
		return list;
	}

	public List<String> getNamesList() {
		sortOverlays();
		List<String> list = new ArrayList<>();
		for (TextOverlay overlay : overlays) {
			// Line breaks become spaces and the text is cut to 50 characters. Videos get a "start
			// - end - " time prefix.
			String name = overlay.getText().getText().replace("\n", " ");
			name = StringTools.truncate(name, 50);

			String nameLong = "";
			if (!job.isImage()) {
				nameLong = JobTools.getTimeString(overlay.getStartFrame(), job, true) + " - "
						+ JobTools.getTimeString(overlay.getEndFrame(), job, true) + " - ";
			}
			list.add(nameLong + name);
		}
		return list;
	}

	public List<FormattedText> getTextAtFrame(int index) {
		List<FormattedText> list = new ArrayList<>();
		for (TextOverlay overlay : overlays) {
			if (overlay == null) {
				continue;
			}
			// On images every overlay is shown. On videos the start frame is inclusive and the end
			// frame exclusive: an overlay from 10 to 20 shows at frames 10 through 19.
			if (job.isImage()) {
				list.add(overlay.getText());
			} else {
				if (overlay.getStartFrame() <= index && overlay.getEndFrame() > index) {
					list.add(overlay.getText());
				}
			}
		}
		return list;
	}

	/**
	 * Returns the live list, so changes made through it skip sorting and change notices.
	 */
	public List<TextOverlay> getTextList() {
		return overlays;
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled();
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	public void remove(TextOverlay overlay) {
		overlays.remove(overlay);
		job.changed(overlay.getStartFrame() == 0);
	}

	@Override
	public void reset() {
		clear();
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
	}

	private void sortOverlays() {
		overlays.sort(new Comparator<TextOverlay>() {
			@Override
			public int compare(TextOverlay o1, TextOverlay o2) {
				return o1.getStartFrame() - o2.getStartFrame();
			}
		});
	}
}
