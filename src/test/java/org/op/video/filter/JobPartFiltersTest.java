/*
 * Runs each image effect through a job's own filter chain on a small synthetic 64x48 frame and
 * checks pixel values or statistics. job() builds a dummy job of that size, and frame() draws the
 * test picture. run() passes a clone through every filter returned by getFilters with a given
 * frame index, and runEnabled() first runs with the part off, expecting no change, then on,
 * expecting a change. Tests change several settings on one part in turn, resetting or disabling it
 * between steps so that only the setting under test acts. Flicker removal is a queue filter
 * instead, fed through an OrderedQueue and read until the null end marker.
 */
package org.op.video.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.track.Trans2D;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Each effect through the job's own filters (JobParts.getFilters / getQueueFilters) on a small
 * frame: it changes the frame as its settings say, and leaves it alone when its part is disabled.
 */
public class JobPartFiltersTest {

	/**
	 * Kept small so that every test runs quickly on the CPU.
	 */
	private static final int W = 64, H = 48;

	/**
	 * A new folder for each test, for the watermark and overlay images.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	private static Job job(boolean image) {
		Job job = JobFactory.getJobDummy();
		job.setIsImage(image);
		// Filters that depend on the frame size read it from the job.
		job.setOriginalSize(new Size(W, H));
		return job;
	}

	/** Colour gradient (dark at the top left) with a bright square and vertical stripes at the top and bottom. */
	private static Mat frame() {
		byte[] px = new byte[W * H * 3];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Interleaved BGR, row-major: for x = 1 and y = 2 the offset is (2 × 64 + 1) × 3 =
				// 387.
				int i = (y * W + x) * 3;
				// The square covers x 24 to 39 and y 16 to 31 at 230; the stripes are the top and
				// bottom 10 rows where x % 8 < 4, at 200.
				boolean square = x >= 24 && x < 40 && y >= 16 && y < 32;
				boolean stripe = (y < 10 || y >= H - 10) && x % 8 < 4;
				// Elsewhere B = 20 + 2x (at most 146), G = 20 + 3y (at most 161) and R = 20 + x +
				// y (at most 130), all within one byte.
				px[i] = (byte) (square ? 230 : stripe ? 200 : 20 + x * 2);
				px[i + 1] = (byte) (square ? 230 : stripe ? 200 : 20 + y * 3);
				px[i + 2] = (byte) (square ? 230 : stripe ? 200 : 20 + x + y);
			}
		}
		Mat m = new Mat(H, W, CvType.CV_8UC3);
		m.put(0, 0, px);
		return m;
	}

	private static Mat run(Job job, Mat in, int frameIndex) {
		// The frame index lets time-dependent filters, such as text and stabilisation, pick what
		// applies to that frame.
		Image2Process i2p = new Image2Process(0, frameIndex, in.clone(), job);
		// The filters act in list order on one Image2Process and may replace its Mat, so the
		// result is read back from it.
		for (FilterBase f : job.getJobParts().getFilters(false, null)) {
			f.process(i2p);
		}
		return i2p.getMat();
	}

	/** Mean absolute difference per value; infinite for different sizes. */
	private static double diff(Mat a, Mat b) {
		// Infinity fails any "less than" check, so a size change can never pass as a small
		// difference.
		if (!a.size().equals(b.size())) {
			return Double.POSITIVE_INFINITY;
		}
		// The L1 sum is divided by 64 × 48 × 3 = 9216 values, so one value off by 92 gives 0.01.
		return Core.norm(a, b, Core.NORM_L1) / a.total() / a.channels();
	}

	/** Runs the filters with the part disabled (frame unchanged), then enabled (frame changed). */
	private static Mat runEnabled(Job job, JobPart part, Mat in, int frameIndex) {
		part.setEnabled(false);
		// A disabled part must leave every value exactly as it was.
		assertEquals(0, diff(in, run(job, in, frameIndex)), 0);
		part.setEnabled(true);
		Mat out = run(job, in, frameIndex);
		// An average change above 0.5 per value counts as a real change.
		assertTrue(diff(in, out) > 0.5);
		return out;
	}

	private static double[] px(Mat m, int x, int y) {
		// Mat.get takes the row first, so x and y are swapped; the result holds one value per
		// channel in B, G, R order.
		return m.get(y, x);
	}

	private static Mat toGrey(Mat m) {
		Mat g = new Mat();
		Imgproc.cvtColor(m, g, Imgproc.COLOR_BGR2GRAY);
		return g;
	}

	private static double grey(Mat m, Rect r) {
		Mat g = new Mat();
		Imgproc.cvtColor(m.submat(r), g, Imgproc.COLOR_BGR2GRAY);
		return Core.mean(g).val[0];
	}

	private static double laplaceStd(Mat m) {
		Mat g = new Mat(), l = new Mat();
		Imgproc.cvtColor(m, g, Imgproc.COLOR_BGR2GRAY);
		// The spread of the Laplacian measures edge strength, which sharpening should raise.
		Imgproc.Laplacian(g, l, CvType.CV_32F);
		MatOfDouble mean = new MatOfDouble(), std = new MatOfDouble();
		Core.meanStdDev(l, mean, std);
		return std.get(0, 0)[0];
	}

	@Test
	public void sharpenAndCpuDenoise() {
		Job job = job(true);
		Mat in = frame();
		Mat sharp = runEnabled(job, job.getJobParts().getSharpen(), in, 0);
		assertTrue(laplaceStd(sharp) > laplaceStd(in) * 1.2);
		// Turned off so that the next run tests only the denoiser.
		job.getJobParts().getSharpen().setEnabled(false);

		Mat noise = new Mat(H, W, CvType.CV_16SC3);
		// Noise with a deviation of 6 is added in 16-bit and saturated back to 8-bit, as with real
		// noise.
		Core.randn(noise, 0, 6);
		Mat noisy = new Mat();
		in.convertTo(noisy, CvType.CV_16SC3);
		Core.add(noisy, noise, noisy);
		noisy.convertTo(noisy, CvType.CV_8UC3);
		// The noise part's device is expected to default to the CPU.
		assertEquals("cpu", job.getJobParts().getNoise().getDenoiseDevice());
		Mat denoised = runEnabled(job, job.getJobParts().getNoise(), noisy, 0);
		// only the brightness is denoised
		assertTrue(diff(toGrey(in), toGrey(denoised)) < diff(toGrey(in), toGrey(noisy)) * 0.8);
	}

	@Test
	public void stabilisationFromTransforms() {
		Job job = job(false);
		// the camera jumps 4 px left and right from frame to frame
		List<Trans2D> motion = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			// Frame 0 has no motion; odd frames move +4 px and even frames -4 px in x.
			motion.add(new Trans2D(i == 0 ? 0 : (i % 2 == 1 ? 4 : -4), 0, 0));
		}
		job.getAnalysisData().setFrameTransList(motion);
		Mat base = frame();
		Mat[] in = new Mat[2];
		for (int i = 0; i < 2; i++) {
			in[i] = new Mat();
			// Input 1 is the frame shifted 4 px right, with the border replicated so that no black
			// edge appears.
			Mat shift = new Trans2D(i % 2 == 1 ? 4 : 0, 0, 0).getMat();
			Imgproc.warpAffine(base, in[i], shift, base.size(), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
		}
		// Frame indices 4 and 5 select the even and odd transforms from the list.
		Mat out0 = runEnabled(job, job.getJobParts().getShake(), in[0], 4);
		Mat out1 = run(job, in[1], 5);
		assertEquals(in[0].size(), out1.size());
		// Stabilised neighbours must differ by less than half as much as the shifted inputs.
		assertTrue(diff(out0, out1) < diff(in[0], in[1]) / 2);
	}

	@Test
	public void lensCorrectionWithCameraProfile() {
		Job job = job(true);
		// a video's camera is found by its size (FileMetaReader)
		job.getJobParts().getFisheye().setCamera(CameraLibrary.getInstance().getCamera("", new Size(W, H), 0));
		assertNotNull(job.getJobParts().getFisheye().getCamera());
		Mat in = frame();
		Mat out = runEnabled(job, job.getJobParts().getFisheye(), in, 0);
		// barrel correction magnifies the middle: the left edge now shows what was about 7 px in
		assertEquals(px(in, 7, 24)[0], px(out, 0, 24)[0], 4);
		// The centre pixel must stay within 1 of its input.
		assertEquals(px(in, 32, 24)[0], px(out, 32, 24)[0], 1);
	}

	/** A frame is brought to the job's crop size also when one side grows and the other shrinks, by an odd amount too. */
	@Test
	public void borderCropToMixedSize() {
		Job job = job(true);
		// Each target size grows one side and shrinks the other: +16/-17, -17/+13 and +1/-1.
		for (Size size : new Size[] { new Size(W + 16, H - 17), new Size(W - 17, H + 13), new Size(W + 1, H - 1) }) {
			Image2Process i2p = new Image2Process(0, 0, frame(), job);
			i2p.setMeta("cropsize", size);
			// The filter is used directly, outside the chain, with the crop size taken from the
			// meta value.
			new FilterBorderCrop(job.getJobParts().getFisheye()).process(i2p);
			assertEquals(size, i2p.getMat().size());
		}
	}

	@Test
	public void tiltShiftBlursAwayFromBand() {
		Job job = job(true);
		Mat in = frame();
		Mat out = runEnabled(job, job.getJobParts().getTiltShift(), in, 0);
		// Rows 22 to 25 are the sharp band and must barely change, while the striped rows at the
		// top are blurred clearly.
		assertTrue(diff(in.submat(22, 26, 0, W), out.submat(22, 26, 0, W)) < 0.5);
		assertTrue(diff(in.submat(0, 6, 0, W), out.submat(0, 6, 0, W)) > 5);
	}

	@Test
	public void rotateFlipCrop() {
		Job job = job(true);
		JobPartRotate rotate = job.getJobParts().getRotateCrop();
		Mat in = frame();
		rotate.setFlipH(true);
		Mat flipped = runEnabled(job, rotate, in, 0);
		// A horizontal flip moves the top-right pixel to the top left.
		assertEquals(px(in, W - 1, 0)[0], px(flipped, 0, 0)[0], 0);
		rotate.setFlipH(false);

		rotate.setAngle(90);
		Mat turned = run(job, in, 0);
		// A 90° turn swaps the size to 48x64, and the old bottom-left pixel becomes the top left.
		assertEquals(new Size(H, W), turned.size());
		assertEquals(px(in, 0, H - 1)[0], px(turned, 0, 0)[0], 0);

		rotate.setAngle(10);
		Mat tilted = run(job, in, 0);
		// A 10° tilt is cropped to a smaller frame with about the same aspect ratio.
		assertTrue(tilted.width() < W && tilted.width() > W / 2);
		assertEquals((double) W / H, (double) tilted.width() / tilted.height(), 0.06);

		rotate.setAngle(0);
		// Fractions of the frame: from (16, 12), a region 32 wide and 24 high.
		rotate.setCropRect(new Rectangle4d(0.25, 0.25, 0.5, 0.5));
		Mat cropped = run(job, in, 0);
		assertEquals(new Size(W / 2, H / 2), cropped.size());
		assertEquals(grey(in, new Rect(16, 12, 32, 24)), grey(cropped, new Rect(0, 0, 32, 24)), 2);
	}

	/** Applies one colour setting (after a reset) and returns the frame. */
	private static Mat colour(Job job, Mat in, Consumer<JobPartColor> setting) {
		JobPartColor color = job.getJobParts().getColor();
		// Resetting clears the previous step's setting, so each call tests exactly one.
		color.reset();
		setting.accept(color);
		return runEnabled(job, color, in, 0);
	}

	@Test
	public void colour() {
		Job job = job(true);
		Mat in = frame();
		// dark lies in the gradient at the left, bright and centre lie inside the square, and
		// corner lies in the top stripes at 200.
		Rect dark = new Rect(0, 12, 8, 4), bright = new Rect(26, 18, 12, 12), centre = new Rect(28, 20, 8, 8),
				corner = new Rect(0, 0, 4, 4);

		Mat levels = colour(job, in, c -> c.setLevels(0.2, 0.5, 0.8));
		assertTrue(grey(levels, dark) < grey(in, dark) - 10);
		// The square, at 230, must be pushed above 250.
		assertTrue(grey(levels, bright) > 250);

		// auto levels: an image without levels gets them from its histogram
		Mat flat = new Mat();
		// Contrast 0.4 with offset 70 squeezes 20 to 230 into 78 to 162.
		in.convertTo(flat, -1, 0.4, 70);
		// A near-neutral saturation only switches the part on; the levels are then expected to
		// come from the histogram.
		Mat auto = colour(job, flat, c -> c.setSaturation(1.01));
		assertTrue(job.getJobParts().getColor().hasLevelsAdjustment());
		assertTrue(grey(auto, bright) - grey(auto, dark) > 1.5 * (grey(flat, bright) - grey(flat, dark)));

		assertTrue(grey(colour(job, in, c -> c.setExposure(1)), dark) > grey(in, dark) * 1.6);

		Mat grey = colour(job, in, c -> c.setSaturation(0));
		double[] p = px(grey, 5, 20);
		// Pixel (5, 20) starts at B = 30 and G = 80; with no saturation, the two must end within 3
		// of each other.
		assertEquals(p[0], p[1], 3);

		// on a neutral grey stripe
		double[] warm = px(colour(job, in, c -> c.setTemp(20)), 50, 40), q = px(in, 50, 40);
		// Pixel (50, 40) lies in the bottom stripe at neutral 200; warming must raise red over
		// blue by more than 15.
		assertTrue(warm[2] - warm[0] > q[2] - q[0] + 15);
		double[] magenta = px(colour(job, in, c -> c.setTint(20)), 50, 40);
		// A tint of 20 must pull green down by more than 5.
		assertTrue(magenta[1] < q[1] - 5);

		assertTrue(grey(colour(job, in, c -> c.setShadowRecovery(80)), dark) > grey(in, dark) + 5);
		assertTrue(grey(colour(job, in, c -> c.setHighlightRecovery(80)), bright) < grey(in, bright) - 5);
		Mat toned = colour(job, in, c -> c.setShadowColorStrength(80));
		// Pixel (2, 14) is a dark gradient pixel; the shadow colour must raise its blue over red
		// by more than 5.
		assertTrue(px(toned, 2, 14)[0] - px(toned, 2, 14)[2] > px(in, 2, 14)[0] - px(in, 2, 14)[2] + 5);

		Mat range = colour(job, in, c -> {
			c.setBlackPoint(40);
			c.setWhitePoint(200);
		});
		// reshape(1) makes one channel of all values, so the min and max cover B, G and R.
		Core.MinMaxLocResult mm = Core.minMaxLoc(range.reshape(1));
		assertTrue(mm.minVal >= 40 && mm.maxVal <= 200);

		Mat vignette = colour(job, in, c -> c.setVignette(100));
		// The striped corner must lose more than half its brightness, while the centre stays
		// within 2.
		assertTrue(grey(vignette, corner) < grey(in, corner) * 0.5);
		assertEquals(grey(in, centre), grey(vignette, centre), 2);
	}

	@Test
	public void namedEffectWithOpacityAndBlendModes() {
		Job job = job(true);
		JobPartEffect effect = job.getJobParts().getEffect();
		Mat in = frame();
		Mat sepia = in.clone();
		Effect e = new EffectsLibrary().getEffect(EffectsLibrary.SEPIA);
		// The sepia reference comes from applying the same library effect to a copy.
		e.applyFilter(sepia);
		effect.setEffectName(EffectsLibrary.SEPIA);
		effect.setOpacity(0.5);
		Mat half = runEnabled(job, effect, in, 0);
		Mat mid = new Mat();
		// At an opacity of 0.5, the result must be within 1 of an even blend of the input and the
		// sepia frame.
		Core.addWeighted(in, 0.5, sepia, 0.5, 0, mid);
		assertTrue(diff(mid, half) < 1);

		effect.setOpacity(1);
		// Pixel (40, 12) is a plain gradient pixel: B = 100, G = 56 and R = 72.
		double[] o = px(in, 40, 12), s = px(sepia, 40, 12);
		List<double[]> results = new ArrayList<>();
		// Each of the six blend modes must change the frame and give a pixel distinct from every
		// earlier mode's.
		for (int mode = 0; mode < 6; mode++) {
			effect.setBlendMode(mode);
			Mat out = run(job, in, 0);
			assertTrue("mode " + mode, diff(in, out) > 0.5);
			for (double[] other : results) {
				assertFalse("mode " + mode, java.util.Arrays.equals(other, px(out, 40, 12)));
			}
			results.add(px(out, 40, 12));
		}
		for (int c = 0; c < 3; c++) {
			// Mode 0 gives the sepia pixel, mode 1 the multiply o·s/255 and mode 2 the screen 255
			// − (255−o)(255−s)/255.
			assertEquals(s[c], results.get(0)[c], 1);
			assertEquals(o[c] * s[c] / 255, results.get(1)[c], 1);
			assertEquals(255 - (255 - o[c]) * (255 - s[c]) / 255, results.get(2)[c], 1);
		}
		// A name for which the library has no effect leaves the frame unchanged.
		effect.setEffectName("null");
		assertEquals(0, diff(in, run(job, in, 0)), 0);
	}

	@Test
	public void textOnlyInItsFrameRange() {
		Job job = job(false);
		JobPartText text = job.getJobParts().getText();
		FormattedText t = new FormattedText(job, "Hi\nthere");
		t.setColorText(Color.white);
		t.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		t.setStroke(true);
		// The overlay covers frames 10 to 20: it shows at 15 but not at 9 or 20, so the end is
		// exclusive.
		text.add(new TextOverlay(job, t, 10, 20));
		Mat in = frame();
		Mat out = runEnabled(job, text, in, 15);
		// top left aligned by default (h 0, v 3)
		assertTrue(diff(in.submat(0, H / 2, 0, W / 2), out.submat(0, H / 2, 0, W / 2)) > 2);
		// The two-line text must leave rows 40 and below untouched.
		assertEquals(0, diff(in.submat(40, H, 0, W), out.submat(40, H, 0, W)), 0);
		assertEquals(0, diff(in, run(job, in, 9)), 0);
		assertEquals(0, diff(in, run(job, in, 20)), 0);
	}

	@Test
	public void userWatermarkAndRoundedCorners() throws Exception {
		Job job = job(true);
		File png = tmp.newFile("wm.png");
		// A solid red 20x20 image in BGR, stored as a watermark.
		Imgcodecs.imwrite(png.getAbsolutePath(), new Mat(20, 20, CvType.CV_8UC3, new Scalar(0, 0, 255)));
		StoredImage si = StoredImageLibrary.getInstance().addNew(png, StoredImage.TYPE_WATERMARK);
		JobPartWatermark wm = job.getJobParts().getWatermark();
		wm.setWatermarkId(si.getId());
		wm.setSize(0.5);
		Mat in = frame();
		Mat out = runEnabled(job, wm, in, 0);
		// bottom right by default
		assertEquals(255, px(out, W - 6, H - 6)[2], 1);
		// The pixel near the bottom-right corner must be pure red: R = 255 and B = 0.
		assertEquals(0, px(out, W - 6, H - 6)[0], 1);
		assertEquals(0, diff(in.submat(0, 20, 0, 20), out.submat(0, 20, 0, 20)), 0);
		// once the scaled watermark is cached, a frame releases every stored image copy it takes
		List<Mat> taken = new ArrayList<>();
		// The override records every Mat that the filter takes for a frame.
		FilterWatermarkUser filter = new FilterWatermarkUser(wm) {
			@Override
			protected Mat getWatermarkMat() {
				Mat m = super.getWatermarkMat();
				taken.add(m);
				return m;
			}
		};
		// The first frame fills the cache; clearing then leaves only the second frame's copies to
		// check.
		filter.process(new Image2Process(0, 0, in.clone(), job));
		taken.clear();
		filter.process(new Image2Process(0, 0, in.clone(), job));
		assertFalse(taken.isEmpty());
		// Each copy taken must have been released, which leaves it empty.
		taken.forEach(m -> assertTrue(m.empty()));
		wm.setEnabled(false);

		job.getJobParts().getRoundedCorners().setRadius(0.5);
		Mat round = runEnabled(job, job.getJobParts().getRoundedCorners(), in, 0);
		// Corner pixels are filled with 255, while the square in the middle stays untouched.
		assertEquals(255, px(round, 0, 0)[0], 0);
		assertEquals(255, px(round, W - 1, H - 1)[1], 0);
		assertEquals(0, diff(in.submat(16, 32, 24, 40), round.submat(16, 32, 24, 40)), 0);
	}

	@Test
	public void maskedOverlay() throws Exception {
		Job job = job(true);
		File png = tmp.newFile("overlay.png");
		// A solid green overlay the size of the frame.
		Imgcodecs.imwrite(png.getAbsolutePath(), new Mat(H, W, CvType.CV_8UC3, new Scalar(0, 255, 0)));
		// This static flag is set for the test only and reset in finally, so it does not reach
		// other tests.
		JobPartMaskedOverlay.IS_USED_BY_APP = true;
		try {
			JobPartMaskedOverlay part = job.getJobParts().getMaskedOverlay();
			float[] mask = new float[W * H];
			for (int i = 0; i < mask.length; i++) {
				// Mask 1 for columns x < 32 and 0 for the rest.
				mask[i] = i % W < W / 2 ? 1 : 0;
			}
			part.setMask(mask);
			part.setOverlayFromFile(png.getAbsolutePath(), false);
			Mat in = frame();
			Mat out = runEnabled(job, part, in, 0);
			assertEquals(255, px(out, 5, 5)[1], 0);
			assertEquals(0, px(out, 5, 5)[2], 0);
			// Columns 34 and up must be unchanged; the two columns next to the mask edge are not
			// checked.
			assertEquals(0, diff(in.submat(0, H, W / 2 + 2, W), out.submat(0, H, W / 2 + 2, W)), 0);
		} finally {
			JobPartMaskedOverlay.IS_USED_BY_APP = false;
		}
	}

	@Test
	public void flickerRemovalOverFrames() {
		Job job = job(false);
		JobParts parts = job.getJobParts();
		// No queue filter exists until flicker removal is enabled.
		assertTrue(parts.getQueueFilters().isEmpty());
		parts.getFlicker().setEnabled(true);
		QueueProcessor flicker = parts.getQueueFilters().get(0);
		OrderedQueue in = new OrderedQueue();
		flicker.setInQueue(in);
		flicker.begin();
		Mat base = frame();
		for (int i = 0; i < 12; i++) {
			Mat m = new Mat();
			// Every other frame is darkened to 80 %, a flicker of 20 %.
			base.convertTo(m, -1, i % 2 == 0 ? 1.0 : 0.8, 0);
			in.add(new Image2Process(i, i, m, job));
		}
		in.setFinished();
		List<Double> means = new ArrayList<>();
		Image2Process out;
		// Frames are taken until the null end marker, and their indices must come in order.
		while ((out = (Image2Process) flicker.getOutQueue().take()) != null) {
			assertEquals(means.size(), out.getIndex());
			means.add(grey(out.getMat(), new Rect(0, 0, W, H)));
		}
		assertEquals(12, means.size());
		// raw is the brightness jump between neighbouring input frames; each output step must stay
		// below a third of it.
		double raw = grey(base, new Rect(0, 0, W, H)) * 0.2;
		for (int i = 1; i < 12; i++) {
			assertTrue("frame " + i, Math.abs(means.get(i) - means.get(i - 1)) < raw / 3);
		}
	}
}
