package org.op.video.storedimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvTools;
import org.op.tools.db.DbTools;
import org.op.video.app.AppFixture;
import org.op.video.filter.FilterWatermarkUser;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.TestMedia;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class StoredImageLibraryTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void addedImageIsKeptAndDrawnAsWatermark() throws Exception {
		File logo = new File(tmp.getRoot(), "logo.png");
		CvTools.saveImg(CvTools.createMat(40, 80, CvType.CV_8UC3, new Scalar(0, 0, 255)), logo);
		StoredImage si = StoredImageLibrary.getInstance().addNew(logo, StoredImage.TYPE_WATERMARK);
		assertTrue(si.getId() >= 0);

		DbTools.close();
		StoredImage reread = null;
		for (StoredImage s : new DbStoredImageStore().read(StoredImage.TYPE_WATERMARK)) {
			if (s.getId() == si.getId()) {
				reread = s;
			}
		}
		assertEquals("logo.png", reread.getName());
		assertEquals(80, reread.getImg().width());

		File photo = new File(tmp.getRoot(), "photo.png");
		TestMedia.ffmpeg("-f", "lavfi", "-i", "color=black:size=320x240", "-frames:v", "1", photo.getAbsolutePath());
		Job job = JobFactory.getJob(photo.getAbsolutePath());
		JobPartWatermark part = job.getJobParts().getWatermark();
		part.setEnabled(true);
		part.setWatermarkId(si.getId());
		part.setSize(0.5);
		Image2Process i2p = new ImageReader().read(job);
		new FilterWatermarkUser(part).process(i2p);
		// bottom right by default, 148x74 inside a margin of 12
		Mat logoArea = i2p.getMat().submat(new Rect(170, 160, 130, 60));
		assertEquals(255, Core.mean(logoArea).val[2], 5);
		assertEquals(0, Core.mean(i2p.getMat().submat(new Rect(0, 0, 100, 100))).val[2], 0.1);
	}
}
