/*
 * Copies settings between two newly imported videos through the shared UI clipboard. With every
 * group chosen, the target's XML must equal the source's. With a few groups chosen, only those
 * groups change. With the five-argument copy whose first argument is null, the target stays as it
 * was. Each test copies right before it pastes.
 */
package org.op.video.job.copypaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobTestData;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecWebm;

public class SettingsClipboardTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void pastesEveryGroup() throws Exception {
		Job src = JobTestData.importVideo(tmp.getRoot(), "src.mp4", null);
		Job dest = JobTestData.importVideo(tmp.getRoot(), "dest.mp4", null);
		JobTestData.changeSettings(src);
		SettingsCopyChoice all = new SettingsCopyChoice();
		all.setAll(true);
		SettingsClipboard clipboard = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
		clipboard.copySettings(src, all);
		clipboard.pasteSettings(dest);
		// Comparing whole XML documents checks every serialized field at once, instead of naming
		// each group.
		assertEquals(new JobXml().getXml(src), new JobXml().getXml(dest));
	}

	@Test
	public void pastesOnlyChosenGroups() throws Exception {
		Job src = JobTestData.importVideo(tmp.getRoot(), "src2.mp4", null);
		Job dest = JobTestData.importVideo(tmp.getRoot(), "dest2.mp4", null);
		JobTestData.changeSettings(src);
		// a tall crop on the target must not reshape the pasted crop
		dest.getJobParts().getRotateCrop().setAspect(9, 16);
		SettingsCopyChoice choice = new SettingsCopyChoice();
		choice.colorSat = true;
		choice.rotCrop = true;
		choice.text = true;
		SettingsClipboard clipboard = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
		clipboard.copySettings(src, choice);
		clipboard.pasteSettings(dest);

		// The chosen groups now match the source: saturation, the whole crop rectangle (not
		// reshaped to the target's 9:16 aspect) and both text colors.
		assertEquals(1.5, dest.getJobParts().getColor().getSaturation(), 0);
		Rectangle4d crop = dest.getJobParts().getRotateCrop().getCropRect();
		assertEquals(0.25, crop.x, 1e-9);
		assertEquals(0.1, crop.y, 1e-9);
		assertEquals(0.6, crop.w, 1e-9);
		assertEquals(0.8, crop.h, 1e-9);
		assertEquals(Color.red, dest.getJobParts().getText().get(0).getText().getColorStroke());
		assertEquals(Color.green, dest.getJobParts().getText().get(0).getText().getColorText());

		// Groups that were not chosen keep the target's imported state: no exposure, sharpen and
		// speed off, H.264 MP4 codec, audio kept, metadata off, not interlaced.
		assertEquals(0, dest.getJobParts().getColor().getExposure(), 0);
		assertFalse(dest.getJobParts().getSharpen().isEnabled());
		assertFalse(dest.getJobParts().getSpeed().isEnabled());
		assertEquals(new CodecH264Mp4(), dest.getOutputSettings().getOutCodec());
		assertFalse(dest.getOutputSettings().isRemoveAudio());
		assertFalse(dest.getOutputSettings().getMeta().isEnabled());
		assertFalse(dest.isInterlaced());
		// Copying must leave the source unchanged, so it still has its WebM codec.
		assertTrue(src.getOutputSettings().getOutCodec() instanceof CodecWebm);
	}

	@Test
	public void copyWithoutJobPartsPastesNoneOfTheirGroups() throws Exception {
		Job src = JobTestData.importVideo(tmp.getRoot(), "src3.mp4", null);
		Job dest = JobTestData.importVideo(tmp.getRoot(), "dest3.mp4", null);
		// Here the target, not the source, gets the changed settings, so any group the paste
		// touched would show up as a difference from the saved XML.
		JobTestData.changeSettings(dest);
		String before = new JobXml().getXml(dest);
		SettingsCopyChoice choice = new SettingsCopyChoice();
		choice.colorVignette = true;
		choice.colorShadHlCol = true;
		choice.rotCrop = true;
		choice.effect = true;
		choice.watermark = true;
		SettingsClipboard clipboard = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
		clipboard.copySettings(null, src.getOutputSettings(), src, false, choice);
		clipboard.pasteSettings(dest);
		assertEquals(before, new JobXml().getXml(dest));
	}
}
