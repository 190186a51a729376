/*
 * Builds a preset from a job with chosen groups and applies it to another job, then checks how
 * preset names are sorted and looked up.
 */
package org.op.video.job.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobTestData;
import org.op.video.job.copypaste.SettingsCopyChoice;

public class PresetTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void appliesChosenSettingsToAnotherJob() throws Exception {
		Job src = JobTestData.importVideo(tmp.getRoot(), "preset.mp4", null);
		JobTestData.changeSettings(src);
		SettingsCopyChoice choice = new SettingsCopyChoice();
		choice.colorSat = true;
		choice.sharp = true;
		Preset preset = new Preset("Warm", "mine", src, choice);
		// Changing the source after the preset is built must not reach the target: the target
		// still gets strength 0.4, so the preset kept the values it had at construction.
		src.getJobParts().getSharpen().setStrength(0.1);

		Job target = JobTestData.importVideo(tmp.getRoot(), "target.mp4", null);
		preset.apply(target);
		assertEquals(1.5, target.getJobParts().getColor().getSaturation(), 0);
		assertTrue(target.getJobParts().getSharpen().isEnabled());
		assertEquals(0.4, target.getJobParts().getSharpen().getStrength(), 0);
		// Exposure was not chosen, so the target keeps 0; the copy-choice XML records false for
		// unchosen groups such as colorExp.
		assertEquals(0, target.getJobParts().getColor().getExposure(), 0);
		String xml = preset.getCopyChoiceXml();
		assertTrue(xml, xml.contains("<colorSat>true</colorSat>") && xml.contains("<colorExp>false</colorExp>"));
	}

	@Test
	public void listsAndSortsNames() {
		List<Preset> presets = new ArrayList<>();
		for (String name : new String[] { "b", "C", "a" }) {
			presets.add(new Preset(name, "mine", JobFactory.getJobDummy(), new SettingsCopyChoice()));
		}
		// The order a, b, C shows that the sort ignores case; plain String order would put C
		// first, because uppercase letters sort before lowercase ones.
		Preset.sort(presets);
		assertEquals(Arrays.asList("a", "b", "C"), Preset.getNames(presets));
		// Lookup by name returns the same instance that now sits last in the sorted list.
		assertSame(presets.get(2), Preset.get(presets, "C"));
	}
}
