/*
 * Tests OutputSettings on one video job imported once in setUp plus a few stills: choosing codecs
 * by display name and falling back when a codec does not fit the job, output sizes rounded per
 * codec, expected-size estimates, the output file path when the folder is empty or missing, and
 * size handling without a job or under a locked crop aspect. The tests change the shared job's
 * settings in turn, so each one sets the codec, size and folder it depends on.
 */
package org.op.video.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.app.AppFixture;
import org.op.video.job.codec.CodecGif;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputCodecVideoAsFramesJpg;
import org.op.video.job.codec.OutputCodecVideoAsFramesPng;
import org.op.video.job.jobparts.JobPartRotate;
import org.opencv.core.Size;

public class OutputSettingsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Job video;

	@BeforeClass
	public static void setUp() throws Exception {
		AppFixture.app();
		video = JobTestData.importVideo(tmp.getRoot(), "out.mp4", null);
	}

	@Test
	public void choosesEachCodecByDisplayName() throws Exception {
		OutputSettings os = video.getOutputSettings();
		assertTrue(Arrays.asList(OutputSettings.OUT_CODECS_VID).containsAll(Arrays.asList(new OutputCodecVideoAsFramesJpg(), new OutputCodecVideoAsFramesPng())));
		os.setQuality(40);
		for (OutputCodecVideo codec : OutputSettings.OUT_CODECS_VID) {
			// getCodec returns a new instance on each call that is still equal to the listed one.
			assertNotSame(OutputCodec.getCodec(codec.getDisplayName()), OutputCodec.getCodec(codec.getDisplayName()));
			os.setOutCodec(OutputCodec.getCodec(codec.getDisplayName()));
			assertEquals(codec, os.getOutCodec());
			// The quality of 40 carries over every codec change.
			assertEquals(40, os.getQuality());
		}
		os.setOutCodec(new CodecJpg());
		// A still codec is not accepted on a video job; the settings end up on the PNG-frames
		// codec instead.
		assertEquals(new OutputCodecVideoAsFramesPng(), os.getOutCodec());
		assertNull(OutputCodec.getCodec("no such codec"));

		File png = TestMedia.file(tmp.getRoot(), "out.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
		OutputSettings ios = JobFactory.getJob(png.getAbsolutePath()).getOutputSettings();
		for (OutputCodecPhoto codec : OutputSettings.OUT_CODECS_IMG) {
			ios.setOutCodec(OutputCodec.getCodec(codec.getDisplayName()));
			assertEquals(codec, ios.getOutCodec());
		}
		ios.setOutCodec(new CodecH264Mp4());
		// Likewise a video codec on a still job falls back to PNG.
		assertEquals(new CodecPng(), ios.getOutCodec());
	}

	@Test
	public void sizesFitEachCodecsRule() {
		OutputSettings os = video.getOutputSettings();
		// With aspect ratio off the odd 321x241 is kept as given, so only the codec rule changes
		// it.
		os.setKeepAspectRatio(false);
		os.setOutSize(321, 241);
		os.setOutCodec(new CodecH264Mp4());
		// H.264 makes both sides even, 321 down to 320 and 241 up to 242, while GIF keeps the odd
		// size.
		assertEquals(new Size(320, 242), os.getOutSizeFixedForCodec());
		os.setOutCodec(new CodecGif());
		assertEquals(new Size(321, 241), os.getOutSizeFixedForCodec());

		// uncompressed: 3 bytes a pixel at 25 fps, 16-bit stereo 44.1 kHz
		os.setOutCodec(new CodecUncompressedAvi());
		double sec = video.getDurationMs(true, true) / 1000d;
		// Per second: 321 × 241 × 3 × 25 = 5,802,075 bytes of video plus 44100 × 4 = 176,400 of
		// audio, about 5838 KiB, times the duration; 1 % tolerance.
		long expectedKiB = (long) ((321 * 241 * 3 * 25 + 44100 * 4) * sec / 1024);
		assertEquals(expectedKiB, os.getExpectedOutputSize(), expectedKiB / 100);
		os.setRemoveAudio(true);
		// Without audio only the video term remains.
		assertEquals(321 * 241 * 3 * 25 * sec / 1024, os.getExpectedOutputSize(), expectedKiB / 100);
		os.setRemoveAudio(false);

		// compressed: grows with the quality, far below uncompressed
		os.setOutCodec(new CodecH264Mp4());
		long last = 0;
		for (int q : new int[] { 1, 50, 100 }) {
			os.setQuality(q);
			// Each step in quality must give a strictly larger estimate, and even quality 100 must
			// stay below a tenth of the uncompressed size.
			assertTrue(os.getExpectedOutputSize() > last);
			last = os.getExpectedOutputSize();
		}
		assertTrue(last < expectedKiB / 10);
	}

	@Test
	public void outputFileFallsBackToInputFolder() throws Exception {
		OutputSettings os = video.getOutputSettings();
		os.setOutCodec(new CodecH264Mp4());
		// Both an empty folder and one that does not exist fall back to the input file's folder,
		// named after the input with the codec's extension.
		for (String folder : new String[] { "", new File(tmp.getRoot(), "missing").getAbsolutePath() }) {
			os.setOutputFolder(folder);
			assertEquals(new File(tmp.getRoot(), "out.mp4").getAbsolutePath(), os.getOutputFile(false));
		}
		File out = tmp.newFolder("target");
		os.setOutputFolder(out.getAbsolutePath());
		assertEquals(new File(out, "out.mp4").getAbsolutePath(), os.getOutputFile(false));
	}

	@Test
	public void sizeIsSetWithoutJobAndLockedCropAspectHoldsOnTheRotatedFrame() throws Exception {
		// Settings without a job store the requested size unchanged.
		OutputSettings free = new OutputSettings(null);
		free.setOutSize(100, 50);
		assertEquals(new Size(100, 50), free.getOutSize());

		File png = TestMedia.file(tmp.getRoot(), "rot.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
		Job image = JobFactory.getJob(png.getAbsolutePath());
		JobPartRotate rc = image.getJobParts().getRotateCrop();
		rc.setEnabled(true);
		rc.setAngle(90);
		rc.setAspect(1, 1);
		rc.setAspectRatioLocked(true);
		rc.setCropRect(new Rectangle4d(0, 0, 0.5, 0.5));
		// the rotated frame is 100x200: half its width is 50 px, so a square crop is a quarter of its height
		assertEquals(new Size(50, 50), rc.getAdjustedSize());
		OutputSettings os = image.getOutputSettings();
		os.setKeepAspectRatio(true);
		// With aspect ratio kept, the height follows the 50x50 square crop, so the requested 1 is
		// replaced and 40 wide gives 40x40.
		os.setOutSize(40, 1);
		assertEquals(new Size(40, 40), os.getOutSize());
	}
}
