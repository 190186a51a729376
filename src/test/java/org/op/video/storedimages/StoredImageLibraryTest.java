/*
 * Checks the watermark image library. A stored image is read back after the database is closed and
 * then drawn as a watermark on a black photo. An image added by a second library instance sits
 * next to one from an earlier instance. A missing file adds nothing. newRun builds the separate
 * library instances.
 */
package org.op.video.storedimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;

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
		// The saved logo is 80 wide and 40 tall, as the width assert below confirms, and pure red
		// in BGR.
		CvTools.saveImg(CvTools.createMat(40, 80, CvType.CV_8UC3, new Scalar(0, 0, 255)), logo);
		StoredImage si = StoredImageLibrary.getInstance().addNew(logo, StoredImage.TYPE_WATERMARK);
		assertTrue(si.getId() >= 0);

		// Closing the database before a new store reads it requires the image to come back from
		// the database. If no entry has the id, reread stays null and the next line fails.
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

	/** The library of a new run, with the program's database store. */
	private static StoredImageLibrary newRun() throws Exception {
		// The no-argument constructor is reached through reflection, giving a separate instance
		// instead of the one from getInstance; one store object serves for both reading and
		// writing.
		Constructor<StoredImageLibrary> c = StoredImageLibrary.class.getDeclaredConstructor();
		c.setAccessible(true);
		StoredImageLibrary library = c.newInstance();
		DbStoredImageStore store = new DbStoredImageStore();
		library.setReader(store);
		library.setWriter(store);
		return library;
	}

	private static File image(String name, int width) throws Exception {
		File f = new File(tmp.getRoot(), name);
		CvTools.saveImg(CvTools.createMat(20, width, CvType.CV_8UC3, new Scalar(0, 255, 0)), f);
		return f;
	}

	@Test
	public void imageAddedInANewRunJoinsTheEarlierOnes() throws Exception {
		StoredImage earlier = newRun().addNew(image("earlier.png", 30), StoredImage.TYPE_WATERMARK);
		StoredImageLibrary library = newRun();
		StoredImage added = library.addNew(image("added.png", 50), StoredImage.TYPE_WATERMARK);
		assertEquals(30, library.getImage(earlier.getId()).getImg().width());
		assertEquals(50, library.getImage(added.getId()).getImg().width());
		// Exactly one listed entry with the new id shows that the add leaves no duplicate in the
		// list.
		assertEquals(1, library.getImages(0).stream().filter(si -> si.getId() == added.getId()).count());
	}

	@Test
	public void missingFileIsNotAdded() throws Exception {
		StoredImageLibrary library = newRun();
		int listed = library.getImages(0).size();
		// A file that does not exist gives null and leaves the number of listed images unchanged.
		assertNull(library.addNew(new File(tmp.getRoot(), "missing.png"), StoredImage.TYPE_WATERMARK));
		assertEquals(listed, library.getImages(0).size());
	}
}
