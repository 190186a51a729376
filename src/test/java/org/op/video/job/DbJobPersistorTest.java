/*
 * Checks that settings stored through DbJobPersistor come back when the same file is imported
 * again: color saturation, output codec, analysis histogram and overlay mask, and finally the
 * job's whole XML form. A second file imported with the same persistor gets the defaults, so the
 * stored values are not applied to other files.
 */
package org.op.video.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.app.AppFixture;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecWebm;

public class DbJobPersistorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void savedSettingsComeBackOnReimport() throws Exception {
		File file = TestMedia.video(tmp.getRoot(), "persist.mp4", 2, false);
		// The factory's cache is switched off so the second getJob builds a new Job, as
		// assertNotSame requires, instead of handing back the first; finally restores the static
		// flag for the other tests.
		boolean useCache = JobFactory.useCache;
		JobFactory.useCache = false;
		try {
			Job job = JobFactory.getJob(file.getAbsolutePath(), new DbJobPersistor());
			job.getJobParts().getColor().setSaturation(1.5);
			job.getOutputSettings().setOutCodec(new CodecWebm());
			job.getAnalysisData().setHistogramHist(new long[] { 1, 2, 3 });
			job.getAdditionalData().setOverlayMask(new float[] { 0.5f });
			// what the job's polling thread does after a change
			job.changeHandling();

			Job again = JobFactory.getJob(file.getAbsolutePath(), new DbJobPersistor());
			assertNotSame(job, again);
			assertEquals(1.5, again.getJobParts().getColor().getSaturation(), 0);
			assertEquals(new CodecWebm(), again.getOutputSettings().getOutCodec());
			assertArrayEquals(new long[] { 1, 2, 3 }, again.getAnalysisData().getHistogramHist());
			assertArrayEquals(new float[] { 0.5f }, again.getAdditionalData().getOverlayMask(), 0);
			// Comparing the full XML also covers every setting the single checks above leave out.
			assertEquals(new JobXml().getXml(job), new JobXml().getXml(again));

			Job other = JobTestData.importVideo(tmp.getRoot(), "other.mp4", new DbJobPersistor());
			// Saturation 1.0 and H.264 are the defaults, so nothing saved for persist.mp4 leaked
			// into other.mp4.
			assertEquals(1.0, other.getJobParts().getColor().getSaturation(), 0);
			assertEquals(new CodecH264Mp4(), other.getOutputSettings().getOutCodec());
		} finally {
			JobFactory.useCache = useCache;
		}
	}
}
