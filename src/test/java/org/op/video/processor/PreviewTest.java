/*
 * Shows one shared video, imported once, with a darkening filter in three ways: as a filtered
 * thumbnail and preset preview, as an extracted thumbnail strip, and as a saved frame. The filter
 * goes on clones, so the shared job stays unfiltered, and each darkening is checked through mean
 * brightness.
 */
package org.op.video.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvTools;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.TestMedia;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/** Filtered thumbnail, preset preview, the thumbnail strip and the frame grab. */
public class PreviewTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Job job;

	@BeforeClass
	public static void setUp() throws Exception {
		AppFixture.app();
		// Four seconds of 320x240 testsrc at 25 fps, with no audio track.
		job = JobFactory.getJob(TestMedia.video(tmp.getRoot(), "preview.mp4", 4, true).getAbsolutePath());
	}

	private static double brightness(Mat mat) {
		// Mean of channel 1, green in OpenCV's BGR order, used as a brightness measure on a 0 to
		// 255 scale.
		return Core.mean(mat).val[1];
	}

	private static Job darkerClone() {
		Job dark = (Job) job.clone();
		dark.getJobParts().getColor().setEnabled(true);
		// Exposure -2 must lower that mean by more than 50 for the asserts that use this clone to
		// pass.
		dark.getJobParts().getColor().setExposure(-2);
		return dark;
	}

	@Test
	public void filteredThumbnailAndPresetPreviewShowTheFilters() {
		Mat thumb = job.getThumbnail().getMat();
		Job dark = darkerClone();
		Mat filtered = dark.getThumbnailFiltered().getMat();
		assertEquals(Job.THUMB_WIDTH, filtered.width());
		assertTrue(brightness(filtered) < brightness(thumb) - 50);

		Preset preset = new Preset("dark", "test", dark, choiceAll());
		Image2Process i2p = new ImageReader().createI2p(job, CvTools.clone(thumb));
		Mat preview = new PresetPreview().getPresetPreview(preset, i2p, 100, 100);
		assertEquals(100, preview.width());
		assertTrue(brightness(preview) < brightness(thumb) - 50);
		// Building the preset and its preview from the clone must leave the shared job's color
		// part disabled.
		assertFalse(job.getJobParts().getColor().isEnabled());
	}

	private static SettingsCopyChoice choiceAll() {
		SettingsCopyChoice choice = new SettingsCopyChoice();
		choice.setAll(true);
		return choice;
	}

	@Test
	public void thumbnailStripIsExtracted() throws Exception {
		VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job);
		// Extraction runs in the background; polling up to 300 times at 100 ms waits at most about
		// 30 s for the strip to finish.
		for (int i = 0; i < 300 && job.isThumbnailVideoRequired(); i++) {
			Thread.sleep(100);
		}
		assertFalse(job.isThumbnailVideoRequired());
		Mat strip = job.getVideoThumbnail(2000);
		assertNotNull(strip);
		assertEquals(Job.THUMB_WIDTH_VIDEO_PREVIEW_THUMBS, strip.width());
	}

	@Test
	public void frameIsGrabbedAndSavedWithFilters() {
		Job dark = darkerClone();
		File file = new File(tmp.getRoot(), "frame.png");
		// With the flag true, the clone's filters are applied. The saved frame keeps the source's
		// 320-pixel width, and the unfiltered frame from the shared job serves as the bright
		// reference.
		new VideoPlayerFrameSaver().saveFrame(dark, 50, true, file);
		Mat saved = CvTools.readImage(file.getAbsolutePath());
		assertEquals(320, saved.width());
		Mat plain = new VideoPlayerFrameSaver().getFrame(job, 50, false);
		assertTrue(brightness(saved) < brightness(plain) - 50);
	}
}
