/*
 * Checks that writing the HTML5 page for a job moves the recorded mp4 output into a "files"
 * subfolder of the output folder and writes video.html, whose source tag points at that relative
 * path and whose width and autoplay attributes follow the Html5Options given.
 */
package org.op.video.html5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.TestMedia;

public class Html5CodeWriterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void writesPageAndMovesVideos() throws Exception {
		// The job comes from a clip in the temporary root, while a second clip of the same name is
		// made inside the output folder and registered as the written mp4 output; that second file
		// is what the writer moves.
		Job job = JobFactory.getJob(TestMedia.video(tmp.getRoot(), "page.mp4", 1, true).getAbsolutePath());
		File out = tmp.newFolder("out");
		File mp4 = TestMedia.video(out, "page.mp4", 1, true);
		job.getOutputSettings().setOutputFolder(out.getAbsolutePath());
		job.getOutputSettings().setWrittenOutputFile("mp4", mp4.getAbsolutePath());
		Html5Options options = new Html5Options();
		options.autoplay = true;
		options.widthOverride = 640;
		new Html5CodeWriter().writeHtml(job, options);

		// The writer moves rather than copies, so the registered path must be gone and the file
		// must sit under files/.
		assertFalse(mp4.exists());
		assertTrue(new File(out, "files/page.mp4").isFile());
		String html = new String(Files.readAllBytes(new File(out, "video.html").toPath()));
		assertTrue(html, html.contains("<source src=\"files/page.mp4\" type=\"video/mp4\"/>"));
		assertTrue(html, html.contains("width=\"640\"") && html.contains("autoplay=\"autoplay\""));
	}
}
