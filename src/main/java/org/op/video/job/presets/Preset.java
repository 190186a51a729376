/*
 * A named, grouped snapshot of job settings, together with a choice of which settings to apply.
 * All transfers go through the shared presets clipboard. Each operation first pastes the
 * clipboard's current content into a dummy job and copies it back in a finally block, so the
 * clipboard ends as it began even when copying throws. The constructor stores every setting of the
 * source job, and copyChoice limits only what apply later transfers.
 */
package org.op.video.job.presets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.jobparts.JobParts;

public class Preset {

	public static final String GROUP_LPL = "Liquivid Preset Library";

	/**
	 * Returns the first preset whose name equals the given one. A null name, a null list or any
	 * other exception during the search also gives null.
	 */
	public static Preset get(final List<Preset> presets, final String name) {
		try {
			for (final Preset preset : presets) {
				if (name.equals(preset.getName()))
					return preset;
			}
		} catch (final Exception e) {
		}
		return null;
	}

	public static List<String> getNames(final List<Preset> presets) {
		final List<String> names = new ArrayList<>();
		for (final Preset preset : presets) {
			names.add(preset.getName());
		}
		return names;
	}

	/**
	 * Sorts in place, ignoring case; a comparison that throws, such as one with a null name,
	 * counts the two presets as equal.
	 */
	public static void sort(final List<Preset> presets) {
		Collections.sort(presets, new Comparator<Preset>() {
			@Override
			public int compare(final Preset o1, final Preset o2) {
				return compareNames(o1, o2);
			}

			private int compareNames(final Preset o1, final Preset o2) {
				try {
					return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
				} catch (final Exception e) {
				}
				return 0;
			}
		});
	}

	private final Job job;
	private final SettingsCopyChoice copyChoice;
	private String group;

	private String name;

	public Preset(final String name, final String group, final Job job, final SettingsCopyChoice copyChoice) {
		// Saves the clipboard before the copy below overwrites it.
		final Job dummyJob = createDummyJob();
		try {
			final SettingsCopyChoice allChoice = new SettingsCopyChoice();
			allChoice.setAll(true);
			this.name = name;
			this.group = group;
			// The snapshot lives in its own dummy job, so later edits to the source job do not
			// change the preset.
			this.job = JobFactory.getJobDummy();
			// Always marked as a video, whatever the source job was.
			this.job.setIsImage(false);
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(job, allChoice);
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(this.job);
			this.copyChoice = copyChoice;
		} finally {
			restoreClipboard(dummyJob);
		}
	}

	public void apply(final Job job) {
		final Job dummyJob = createDummyJob();
		try {
			// Only here does copyChoice narrow the transfer.
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(this.job, copyChoice);
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(job);
		} finally {
			restoreClipboard(dummyJob);
		}
	}

	public void apply(final JobParts jobParts) {
		final Job dummyJob = createDummyJob();
		try {
			// Copies from this preset's parts straight into the given parts under copyChoice,
			// without a paste step.
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(job.getJobParts(), jobParts, null,
					null, null, null, copyChoice);
		} finally {
			restoreClipboard(dummyJob);
		}
	}

	/**
	 * Pastes the clipboard's current content into a fresh dummy job so restoreClipboard can put it
	 * back later.
	 */
	private static Job createDummyJob() {
		final Job dummyJob = JobFactory.getJobDummy();
		dummyJob.setIsImage(false);
		SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(dummyJob);
		return dummyJob;
	}

	public SettingsCopyChoice getCopyChoice() {
		return copyChoice;
	}

	public String getCopyChoiceXml() {
		final SettingsCopyChoiceXml copyChoiceXml = new SettingsCopyChoiceXml();
		return copyChoiceXml.getXml(copyChoice);
	}

	public String getGroup() {
		return group;
	}

	public Job getJob() {
		return job;
	}

	public String getJobXml() {
		return new JobXml().getXml(job);
	}

	public String getName() {
		return name;
	}

	/**
	 * True only when the group equals the library constant.
	 */
	public boolean isFromLpl() {
		return GROUP_LPL.equals(getGroup());
	}

	private static void restoreClipboard(final Job dummyJob) {
		final SettingsCopyChoice allChoice = new SettingsCopyChoice();
		allChoice.setAll(true);
		// Copies everything from the saved dummy job back into the clipboard.
		SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(dummyJob, allChoice);
	}

	public void setGroup(final String group) {
		this.group = group;
	}

	public void setName(final String name) {
		this.name = name;
	}

}
