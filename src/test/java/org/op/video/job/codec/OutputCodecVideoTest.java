/*
 * Imports a one-frame PNG as a job, turns on output metadata with an artist, runs the job
 * processor into a new folder, and then checks the written file two ways: it looks for the XMP
 * artist text in the file's bytes, and it reads the codec through ffprobe.
 */
package org.op.video.job.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobProcessor;
import org.op.video.job.TestMedia;
import org.op.video.job.OutputSettings;

public class OutputCodecVideoTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	/**
	 * Prints each stream's codec name and the format's title tag, then splits on any whitespace
	 * and sorts, so stream order does not matter; one stream with no title gives just its codec
	 * name, such as "mjpeg".
	 */
	private static String probe(String file) throws Exception {
		Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format_tags=title", "-of", "csv=p=0", file)
				.redirectErrorStream(true).start();
		try (InputStream in = p.getInputStream()) {
			String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			String[] lines = out.trim().split("\\s+");
			Arrays.sort(lines);
			return String.join(",", lines);
		}
	}

	@Test
	public void writesPhotosAndFrames() throws Exception {
		File png = TestMedia.file(tmp.getRoot(), "photo.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
		Job photo = org.op.video.job.JobFactory.getJob(png.getAbsolutePath());
		OutputSettings os = photo.getOutputSettings();
		os.getMeta().setEnabled(true);
		os.getMeta().setArtist("someone");
		File out = tmp.newFolder();
		assertTrue(new JobProcessor(out.getAbsolutePath()).process(photo, false));
		// ISO-8859-1 maps each byte to one char, so the binary file can be searched for the XMP
		// artist entry without charset errors.
		byte[] jpg = java.nio.file.Files.readAllBytes(new File(os.getWrittenOutputFile()).toPath());
		assertTrue(new String(jpg, StandardCharsets.ISO_8859_1).contains("<rdf:li>someone</rdf:li>"));
		assertEquals("mjpeg", probe(os.getWrittenOutputFile()));
	}
}
