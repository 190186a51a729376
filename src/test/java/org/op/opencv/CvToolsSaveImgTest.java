package org.op.opencv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.Counters;
import org.op.video.app.AppFixture;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

public class CvToolsSaveImgTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	/** JPEG goes through the quality parameter list, which OpenCV refuses unless it has pairs. */
	@Test
	public void savesJpeg() {
		File file = new File(tmp.getRoot(), "frame.jpg");
		CvTools.saveImg(new Mat(48, 64, CvType.CV_8UC3, new Scalar(10, 120, 240)), file);
		Mat read = Imgcodecs.imread(file.getAbsolutePath());
		assertEquals(64, read.width());
		assertEquals(240, read.get(20, 20)[2], 3);
	}

	/** A path naming no file is skipped; the readable images are still loaded. */
	@Test
	public void loadImagesSkipsMissingFile() {
		File file = new File(tmp.getRoot(), "frame.png");
		Imgcodecs.imwrite(file.getAbsolutePath(), new Mat(48, 64, CvType.CV_8UC3, new Scalar(10, 120, 240)));
		assertEquals(1, CvTools.loadImages(new String[] { new File(tmp.getRoot(), "missing.png").getPath(), file.getPath() }, Imgcodecs.IMREAD_COLOR).size());
	}

	private static long count(String name) {
		Matcher m = Pattern.compile(name + ": (\\d+)").matcher(Counters.getString());
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	/** A sharpened resize releases its intermediate: every Mat it created is released with the result. */
	@Test
	public void sharpenedResizeReleasesIntermediate() {
		long created = count(Counters.COUNT_MAT_CREATED), released = count(Counters.COUNT_MAT_RELEASED);
		CvTools.release(CvTools.resize(new Mat(48, 64, CvType.CV_8UC3, new Scalar(10, 120, 240)), new Size(32, 24), true));
		assertEquals(count(Counters.COUNT_MAT_CREATED) - created, count(Counters.COUNT_MAT_RELEASED) - released);
	}
}
