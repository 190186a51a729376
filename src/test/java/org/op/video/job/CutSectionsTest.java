/*
 * Builds three cut sections on one imported job, disables the middle one, and checks that
 * getCutSectionJobs returns one job per enabled section. Each returned job holds that same section
 * object, carries the "csect" label plus the section's position as its naming info, and derives
 * its output file name from it. The parent's naming info stays empty.
 */
package org.op.video.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.JavaApplication;
import org.op.video.app.AppFixture;

public class CutSectionsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void oneJobPerEnabledSectionNamedWithItsNumber() throws Exception {
		Job job = JobTestData.importVideo(tmp.getRoot(), "cuts.mp4", null);
		File out = tmp.newFolder("out");
		job.getOutputSettings().setOutputFolder(out.getAbsolutePath());
		// Clearing first drops the section the import adds, so only the three made here are
		// counted.
		job.getCutSections().clear();
		CutSection[] sections = new CutSection[3];
		for (int i = 0; i < 3; i++) {
			sections[i] = new CutSection(job);
			// The sections span frames 0–10, 15–25 and 30–40; i != 1 disables the second.
			sections[i].setStartFrame(i * 15);
			sections[i].setEndFrame(i * 15 + 10);
			sections[i].setEnabled(i != 1);
			job.getCutSections().add(sections[i]);
		}

		List<Job> jobs = job.getCutSections().getCutSectionJobs();
		assertEquals(2, jobs.size());
		String csect = JavaApplication.getLabel("csect");
		// Numbers follow the position in the list, not the count of enabled sections, so the third
		// section keeps 3 rather than becoming 2.
		int[] numbers = { 1, 3 };
		for (int i = 0; i < 2; i++) {
			Job sectionJob = jobs.get(i);
			assertEquals(csect + "_" + numbers[i], sectionJob.getAdditionalNamingInfo());
			assertEquals(1, sectionJob.getCutSections().size());
			assertSame(sections[numbers[i] - 1], sectionJob.getCutSections().get(0));
			// The name is the input base name, a space, then the naming info, for example "cuts
			// <label>_3.mp4" in the chosen output folder.
			assertEquals(new File(out, "cuts " + csect + "_" + numbers[i] + ".mp4").getAbsolutePath(),
					sectionJob.getOutputSettings().getOutputFile(false));
		}
		assertEquals("", job.getAdditionalNamingInfo());
	}
}
