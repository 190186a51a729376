package org.op.opencv;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.app.AppFixture;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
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
}
