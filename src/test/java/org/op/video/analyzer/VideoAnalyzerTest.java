/*
 * Checks VideoAnalyzer's per-frame results on a generated panning clip, the histogram crop on a
 * hand-made histogram, and the size PerformanceChecker recommends. AppFixture builds the
 * application once without the FX toolkit and loads the OpenCV library before any analysis.
 */
package org.op.video.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.track.Trans2D;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobAnalysisData;
import org.op.video.job.JobFactory;
import org.op.video.job.TestMedia;
import org.op.video.tools.CommonVideoRes;

public class VideoAnalyzerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void fillsTimestampsHistogramAndCameraMotion() throws Exception {
		// a camera panning right by 2 px per frame: the picture moves left
		File f = new File(tmp.getRoot(), "pan.mp4");
		// The 200x150 crop window starts at x = 2n in frame n of a 320x240 pattern. Two seconds at
		// 25 fps give the 50 frames asserted below.
		TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-vf", "crop=200:150:n*2:40", "-t", "2", "-pix_fmt", "yuv420p",
				f.getAbsolutePath());
		Job job = JobFactory.getJob(f.getAbsolutePath());
		new VideoAnalyzer(job).process();

		JobAnalysisData data = job.getAnalysisData();
		assertEquals(50, data.getFrameNumberMap().size());
		// Frame 1 lies at 1/25 = 0.04 s.
		assertEquals(0.04, data.getFrameNumberTimestamp(1), 0.001);
		long pixels = 0;
		for (long h : data.getHistogramHist()) {
			pixels += h;
		}
		// There is one histogram count per pixel of each frame: 50 x 200 x 150 = 1500000.
		assertEquals(50 * 200 * 150, pixels);
		assertTrue(data.getHistogramMinMax().min < data.getHistogramMinMax().max);
		List<Trans2D> trans = data.getFrameTransList();
		assertEquals(50, trans.size());
		assertEquals(-2, trans.get(20).getX(), 0.3);
		assertEquals(0, trans.get(20).getY(), 0.3);
	}

	@Test
	public void histogramCropCutsOutliers() {
		long[] hist = new long[256];
		hist[0] = 2;
		hist[50] = 100;
		hist[200] = 100;
		hist[255] = 2;
		// Of 204 samples, the 2 at 0 and the 2 at 255 are cut with argument 5. That leaves 50 and
		// 200, which are returned scaled to 0..1.
		MinMax mm = new FrameAnalyzerHistogram(0, null).getHistogramCrop(hist, 5);
		assertEquals(50 / 255.0, mm.min, 1e-9);
		assertEquals(200 / 255.0, mm.max, 1e-9);
	}

	@Test
	public void performanceCheckerRecommendsCommonWidth() throws Exception {
		PerformanceChecker pc = PerformanceChecker.getInstance();
		// Waits up to 600 x 100 ms = 60 s while the recommended width is still negative.
		for (int i = 0; i < 600 && pc.getRecVideoSize() < 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(pc.getRecVideoSize(), CommonVideoRes.getClosestCommonWidth(pc.getRecVideoSize()));
		assertTrue(pc.getRecVideoSize() >= PerformanceChecker.MINWIDTH);
	}
}
