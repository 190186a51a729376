/*
 * Keeps the ordered list of cut sections for one job and answers questions across the enabled
 * ones: total duration and frame count, which section holds a frame, and whether any section
 * merges its own parts. getCutSectionJobs turns each enabled section into a cloned job that keeps
 * just that section, so sections can be rendered separately. getList exposes the list itself.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;

public class CutSections {
	private final List<CutSection>	sections	= new ArrayList<>();
	private final Job				job;

	public CutSections(Job job) {
		super();
		this.job = job;
	}

	/**
	 * Null sections are dropped without notice.
	 */
	public void add(CutSection sectionToAdd) {
		if (sectionToAdd != null) {
			sections.add(sectionToAdd);
		}
	}

	public void addAll(CutSections cutSections) {
		for (CutSection cutSection : cutSections.getList()) {
			add(cutSection);
		}
	}

	public void clear() {
		sections.clear();
	}

	public CutSection get(int index) {
		return sections.get(index);
	}

	/**
	 * generates a list of jobs, one for every enabled cut section
	 */
	public List<Job> getCutSectionJobs() {
		List<Job> ret = new ArrayList<>();
		// nr counts every section, enabled or not, so names keep each section's position: with the
		// second one disabled, the jobs are numbered 1 and 3.
		int nr = 1;
		for (CutSection cut : getList()) {
			if (cut.isEnabled()) {
				Job j = (Job) job.clone();

				j.additionalNamingInfo = JavaApplication.getLabel("csect") + "_" + nr;

				// The clone keeps only this section, which is the same object rather than a copy.
				j.getCutSections().getList().clear();
				j.getCutSections().getList().add(cut);

				j.getOutputSettings().setOutputFolder(job.getOutputSettings().getOutputFolder());

				ret.add(j);
			}
			nr++;
		}
		return ret;
	}

	/**
	 * Each enabled image section adds imageDuration seconds instead of its range; two image
	 * sections with 2.5 give 5000 ms.
	 */
	public long getDurationMs(boolean multiplyWithOutSpeed, double imageDuration) {
		long ret = 0;
		for (CutSection cutSection : getList()) {
			if (cutSection.isEnabled()) {
				if (!cutSection.getJob().isImage()) {
					ret += cutSection.getDurationMs(multiplyWithOutSpeed);
				} else {
					ret += (imageDuration * 1000);
				}
			}
		}
		return ret;
	}

	public CutSection getEnabledCutSectionAtFrameIndex(long frameIndex) {
		// The index is clamped into 0 to frameCount - 1 first. A match has the start inclusive and
		// the end exclusive, and the first enabled match wins.
		frameIndex = MathTools.clamp(frameIndex, 0L, job.getFramesCount() - 1);
		for (CutSection cutSection : getList()) {
			if (cutSection != null) {
				if (cutSection.isEnabled() && frameIndex >= cutSection.getStartFrame() && frameIndex < cutSection.getEndFrame()) {
					return cutSection;
				}
			}
		}
		return null;
	}

	public int getFramesCount() {
		int ret = 0;
		for (CutSection cutSection : getList()) {
			if (cutSection.isEnabled()) {
				if (!cutSection.getJob().isImage()) {
					ret += cutSection.getDurationFrames();
				} else {
					OutputSettings os = cutSection.getJob().getOutputSettings();
					// For images, seconds times output fps is added and truncated to int: 3 s at
					// 25 fps adds 75.
					ret += (os.getImageOutputAsVideoDurationS() * os.getOutFps());
				}
			}
		}
		return ret;
	}

	public List<CutSection> getList() {
		return sections;
	}

	/**
	 * True as soon as one enabled section merges its own parts; whether its speed part is enabled
	 * is not checked.
	 */
	public boolean isChangeSpeedForAnyEnabledSection() {
		for (CutSection cutSection : getList()) {
			if (cutSection.isEnabled() && cutSection.isMergeOwnJobPartsWithJob()) {
				return true;
			}
		}
		return false;
	}

	public boolean isFrameInActiveCutSection(int currentFrame) {
		for (CutSection cutSection : getList()) {
			// Both ends count here, unlike getEnabledCutSectionAtFrameIndex, so a frame equal to
			// endFrame is treated as active.
			if (cutSection.isEnabled() && cutSection.getStartFrame() <= currentFrame && cutSection.getEndFrame() >= currentFrame) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized so that concurrent callers of this method add at most one default whole-job
	 * section; images and a null job get none.
	 */
	public synchronized void makeSureSectionsExist() {
		if (job != null && !job.isImage()) {
			if (sections.size() == 0) {
				sections.add(new CutSection(job));
			}
		}
	}

	public void remove(CutSection selectedSection) {
		sections.remove(selectedSection);
	}

	public int size() {
		return sections.size();
	}
}
