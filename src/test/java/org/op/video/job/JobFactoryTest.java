/*
 * Exercises JobFactory and Job from import to release. Unsupported mp2 and unreadable files raise
 * JobCreateException with a message built from the path. Videos, stills and gifs get their
 * metadata, cut sections and default output settings. Jobs sharing one file are each polled and
 * can be garbage-collected, giving back the OpenCL observers they registered. The change flags and
 * data-changed observers behave as described below.
 */
package org.op.video.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs.VoidObserver;
import org.op.video.app.AppFixture;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;

public class JobFactoryTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void refusesMp2AndBrokenFilesWithTheirMessage() throws Exception {
		String file = new File(tmp.getRoot(), "clip.mp2").getAbsolutePath();
		try {
			JobFactory.getJob(file);
			fail("mp2 imported");
		} catch (JobCreateException e) {
			String label = JavaApplication.getLabel("mp2notsup");
			// The label must resolve to real text, not null, empty or the key itself, so the
			// message check below means something.
			assertFalse(label == null || label.isEmpty() || label.equals("mp2notsup"));
			assertEquals(file + " - " + label, e.getMessage());
		}
		File broken = tmp.newFile("broken.mp4");
		// Three bytes are no valid media file; for this failure the message is the bare path with
		// no label appended.
		java.nio.file.Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		try {
			JobFactory.getJob(broken.getAbsolutePath());
			fail("broken file imported");
		} catch (JobCreateException e) {
			assertEquals(broken.getAbsolutePath(), e.getMessage());
		}
	}

	@Test
	public void importsVideoImageAndGif() throws Exception {
		Job video = JobTestData.importVideo(tmp.getRoot(), "video.mp4", null);
		assertFalse(video.isImage());
		assertEquals(320, video.getOriginalSize().width, 0);
		assertEquals(240, video.getOriginalSize().height, 0);
		assertEquals(25, video.getFps(), 0.01);
		assertEquals(1, video.getCutSections().size());
		// reset() after the metadata: codec by type, size from the original, fps of the file
		assertEquals(new CodecH264Mp4(), video.getOutputSettings().getOutCodec());
		assertEquals(320, video.getOutputSettings().getOutWidth());
		assertEquals(25, video.getOutputSettings().getOutFps(), 0.01);
		assertTrue(video.getThumbnail().getMat().width() > 0);

		// A 200x91 still made by ffmpeg's testsrc; the odd height 91 shows the image output height
		// is taken unchanged from the source.
		File png = TestMedia.file(tmp.getRoot(), "image.png", "-f", "lavfi", "-i", "testsrc=size=200x91", "-frames:v", "1");
		Job image = JobFactory.getJob(png.getAbsolutePath());
		assertTrue(image.isImage());
		assertEquals(200, image.getOriginalSize().width, 0);
		assertEquals(91, image.getOutputSettings().getOutHeight());
		// Stills have no cut sections and default to JPEG output.
		assertEquals(0, image.getCutSections().size());
		assertEquals(new CodecJpg(), image.getOutputSettings().getOutCodec());

		File gif = TestMedia.file(tmp.getRoot(), "anim.gif", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1");
		Job anim = JobFactory.getJob(gif.getAbsolutePath());
		assertFalse(anim.isImage());
		assertEquals(gif.getAbsolutePath(), anim.getFileName(false));
		// The gif is read through a converted .mov: getFileName(false) still gives the gif path,
		// and the job counts as video with H.264 output.
		assertTrue(anim.getFileName().endsWith(".mov"));
		assertEquals(160, anim.getOriginalSize().width, 0);
		assertEquals(new CodecH264Mp4(), anim.getOutputSettings().getOutCodec());
	}

	@Test
	public void jobsOfOneFileAreEachPolledAndLetGoWhenDiscarded() throws Exception {
		String clip = TestMedia.video(tmp.getRoot(), "twice.mp4", 1, true).getAbsolutePath();
		List<VoidObserver> openClObservers = LwjglClProcessor.getInstance().getObserversOpenClUserDisabled();
		// A copy of the OpenCL observer list taken before any job exists; at the end every entry
		// of the live list must be in this copy, so whatever the jobs added has been removed
		// again.
		List<VoidObserver> observers = new ArrayList<>(openClObservers);
		Job first = new Job(clip, null);
		Job second = new Job(clip, null);
		second.additionalNamingInfo = "2";
		CountDownLatch saved = new CountDownLatch(1);
		// The latch counts down when the second job's data-changed observers fire after
		// changed(false), proving that job is polled even though another job for the same file
		// exists.
		second.observersDataChanged.add(saved::countDown);
		second.changed(false);
		assertTrue(saved.await(5, TimeUnit.SECONDS));

		WeakReference<Job> discarded = new WeakReference<>(first);
		first = null;
		second = null;
		// Up to 100 rounds of GC with 50 ms pauses, about 5 s, until the discarded job is
		// collected and the observer list is back to its earlier entries.
		for (int i = 0; i < 100 && (discarded.get() != null || !observers.containsAll(openClObservers)); i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(discarded.get());
		assertTrue(observers.containsAll(openClObservers));
	}

	@Test
	public void pendingThumbnailResetSurvivesLaterChangeAndObserversMayAddObservers() {
		Job job = JobFactory.getJobDummy();
		AtomicInteger resets = new AtomicInteger();
		job.addObserverThumbnailReset(resets::incrementAndGet);
		// changed(true) asks for a thumbnail reset; the following changed(false) before
		// changeHandling must not drop it, so one reset runs, and the next plain change adds none.
		job.changed(true);
		job.changed(false);
		job.changeHandling();
		assertEquals(1, resets.get());
		job.changed(false);
		job.changeHandling();
		assertEquals(1, resets.get());

		AtomicInteger notified = new AtomicInteger();
		// The outer observer adds a new counter each time it runs. After two triggers the count is
		// 1: the counter added during the first round runs only in the second, and the one added
		// in the second round does not run in that same round, nor does adding during notification
		// throw.
		job.observersDataChanged.add(() -> job.observersDataChanged.add(notified::incrementAndGet));
		job.triggerDataChanged();
		job.triggerDataChanged();
		assertEquals(1, notified.get());
	}
}
