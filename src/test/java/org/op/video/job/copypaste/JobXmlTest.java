/*
 * Checks that a job's settings come through Job.clone() with XML identical to the source's,
 * including an added, disabled cut section that has its own sharpen strength. It also checks that
 * parsing that XML into a dummy job restores the metadata, output rate and interlace settings.
 */
package org.op.video.job.copypaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.app.AppFixture;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobTestData;
import org.op.video.job.codec.CodecWebm;

public class JobXmlTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void settingsSurviveXmlAndClone() throws Exception {
		Job job = JobTestData.importVideo(tmp.getRoot(), "xml.mp4", null);
		JobTestData.changeSettings(job);
		CutSection section = new CutSection(job);
		section.setStartFrame(10);
		section.setEndFrame(30);
		section.setEnabled(false);
		section.getJobParts().getSharpen().setStrength(0.9);
		job.getCutSections().add(section);
		String xml = new JobXml().getXml(job);

		// Equal XML alone would miss a field that JobXml does not write, so the asserts below also
		// read values straight off the clone's parts, output settings and cut sections.
		Job clone = (Job) job.clone();
		assertEquals(xml, new JobXml().getXml(clone));
		assertEquals(1.5, clone.getJobParts().getColor().getSaturation(), 0);
		assertEquals(0.6, clone.getJobParts().getRotateCrop().getCropRect().w, 1e-9);
		assertEquals(Color.red, clone.getJobParts().getText().get(0).getText().getColorStroke());
		assertEquals(new CodecWebm(), clone.getOutputSettings().getOutCodec());
		assertEquals(60, clone.getOutputSettings().getQuality());
		// Two sections after one was added means the imported job already held one, so index 1 is
		// the section made above, with strength 0.9.
		assertEquals(2, clone.getCutSections().size());
		assertEquals(0.9, clone.getCutSections().get(1).getJobParts().getSharpen().getStrength(), 0);

		// parsed into a fresh job of the program
		Job dummy = JobFactory.getJobDummy();
		// The dummy is set to video before parsing; the asserts then show that the artist, the
		// 12.5 fps output rate and the interlace flag came from the XML alone.
		dummy.setIsImage(false);
		new JobXml().parseXml(dummy, xml, false);
		assertTrue(new JobXml().getXml(dummy).contains("<metaartist>artist</metaartist>"));
		assertEquals(12.5, dummy.getOutputSettings().getOutFps(), 0);
		assertTrue(dummy.isInterlaced());
	}
}
