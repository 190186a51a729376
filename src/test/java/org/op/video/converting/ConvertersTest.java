/*
 * Tests the ffmpeg-backed converters on a short generated clip by probing what each one writes:
 * codec, container, frame count and channel layout. setUp builds the shared source file and one
 * shared job once, and written() gives that job a fresh stream-copied file as its only written
 * output. Each converter then works on that file in place, so written() must come before every
 * converter call. The last test points the ffmpeg path option at a missing file and restores the
 * old value in a finally block, because the options store is a singleton shared by the other
 * tests.
 */
package org.op.video.converting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.TestMedia;
import org.op.video.processor.ffmpeg.AudioExtractor;
import org.op.video.processor.ffmpeg.VideoDownsizer;
import org.op.video.processor.ffmpeg.execute.FfBaseExecutor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.execute.FfmpegStreamProcessorError;

/** The converters run on an exported file (here: a written file recorded on the job). */
public class ConvertersTest {

	/**
	 * One folder for the whole class, so the source clip made in setUp lives for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File src;
	/**
	 * Shared by the tests; written() clears and resets its recorded output each time it is called.
	 */
	private static Job job;

	@BeforeClass
	public static void setUp() throws Exception {
		AppFixture.app();
		src = TestMedia.video(tmp.getRoot(), "conv.mp4", 1, false);
		job = JobFactory.getJob(src.getAbsolutePath());
	}

	/** A copy of the source, recorded as the job's written output */
	private static File written(String name) throws Exception {
		// A new folder per call keeps each converter's outputs apart, and conv.gif is looked up
		// next to this copy.
		File f = new File(tmp.newFolder(), name);
		// A stream copy does not re-encode, so the copy's frame count equals the source's and
		// serves as the base n.
		TestMedia.ffmpeg("-i", src.getAbsolutePath(), "-c", "copy", f.getAbsolutePath());
		// Clearing first leaves this copy as the job's only written file; makeBounce processes
		// every written file, as the format test shows.
		job.getOutputSettings().clearWrittenOutputData();
		job.getOutputSettings().setOutputFolder(f.getParent());
		job.getOutputSettings().setWrittenOutputFile("mp4", f.getAbsolutePath());
		return f;
	}

	private static int frames(File f) throws Exception {
		// The probe returns the first video stream's count of read frames as text, which is parsed
		// here.
		return Integer.parseInt(TestMedia.probe(f, "v:0", "stream=nb_read_frames"));
	}

	@Test
	public void bounceLoopAndGifGivePlayableResults() throws Exception {
		File f = written("bounce.mp4");
		int n = frames(f);
		new VideoBounceMaker().makeBounce(job);
		// A bounce plays forward and then back, so it doubles the frames; the delta of 1 accepts,
		// for n = 25, anything from 49 to 51.
		assertEquals(2 * n, frames(f), 1);
		// The audio of the bounced file is expected to come out as AAC.
		assertEquals("aac", TestMedia.probe(f, "a:0", "stream=codec_name"));

		f = written("loop.mp4");
		// A loop count of 3 should give three times the frames of the copy.
		job.getOutputSettings().setLoopCount(3);
		new VideoLoopMaker().makeLoop(job);
		assertEquals(3 * n, frames(f), 1);

		f = written("gif.mp4");
		new VideoToGifConverter().convertToGif(job);
		// The GIF is named after the job's source, conv.mp4, and not after the written gif.mp4.
		File gif = new File(f.getParent(), "conv.gif");
		assertEquals("gif", TestMedia.probe(gif, "v:0", "stream=codec_name"));
		// The GIF is expected to have twice the written file's frames, as the bounce does.
		assertEquals(2 * n, frames(gif), 1);
	}

	@Test
	public void proxyAndDownsizeGivePlayableResults() throws Exception {
		File gif = new File(tmp.getRoot(), "in.gif");
		// A 160x120 test pattern at 10 fps for 1 s gives 10 frames, the count expected from the
		// proxy below.
		TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", gif.getAbsolutePath());
		File proxy = new File(new VideoProxyMaker().getProxyVideo(gif.getAbsolutePath()));
		assertEquals("mjpeg,10", TestMedia.probe(proxy, "v:0", "stream=codec_name,nb_read_frames"));

		// The downsizer finishes asynchronously and hands its output path to the callback; this
		// queue holds that single path.
		BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
		new VideoDownsizer().beginDownsizeVideo(src.getAbsolutePath(), 160, 120, result::add);
		// poll returns null if nothing arrives within 60 s, which the next assertion turns into a
		// failure.
		String small = result.poll(60, TimeUnit.SECONDS);
		assertNotNull(small);
		// With several entries, the probe joins the values with commas.
		assertEquals("h264,160,120", TestMedia.probe(new File(small), "v:0", "stream=codec_name,width,height"));
	}

	@Test
	public void audioIsExtracted() throws Exception {
		BlockingQueue<String> wav = new ArrayBlockingQueue<>(1);
		AudioExtractor ae = new AudioExtractor();
		// The observer is registered before the start so the finish event cannot be missed.
		ae.obsExtractFinished.add(wav::add);
		ae.startExtractAudioWav(src.getAbsolutePath());
		String path = wav.poll(60, TimeUnit.SECONDS);
		assertEquals("pcm_s16le,12800,2", TestMedia.probe(new File(path), "a:0", "stream=codec_name,sample_rate,channels"));

		VideoAudioExtractorOriginal original = new VideoAudioExtractorOriginal(job);
		// The file name takes the extractor's own extension, so the container matches what it
		// writes.
		File aac = new File(tmp.getRoot(), "orig." + original.getExtension());
		original.extractAudio(aac);
		assertTrue(aac.length() > 0);
		assertEquals("aac", TestMedia.probe(aac, "a:0", "stream=codec_name"));
	}

	@Test
	public void bounceKeepsTheFormatOfEachWrittenFile() throws Exception {
		// A job of its own, so the shared job's written output is left alone.
		Job j = JobFactory.getJob(src.getAbsolutePath());
		File dir = tmp.newFolder();
		j.getOutputSettings().setOutputFolder(dir.getAbsolutePath());
		j.getOutputSettings().clearWrittenOutputData();
		// Two copies of the source in different containers, both recorded as written files of the
		// same job.
		for (String ext : new String[] { "mp4", "mkv" }) {
			TestMedia.ffmpeg("-i", src.getAbsolutePath(), "-c", "copy", new File(dir, "b." + ext).getAbsolutePath());
			j.getOutputSettings().setWrittenOutputFile(ext, new File(dir, "b." + ext).getAbsolutePath());
		}
		new VideoBounceMaker().makeBounce(j);
		// The probe returns format names quoted, so the expected strings include the quotes.
		assertEquals("\"mov,mp4,m4a,3gp,3g2,mj2\"", TestMedia.probe(new File(dir, "b.mp4"), "v:0", "format=format_name"));
		assertEquals("\"matroska,webm\"", TestMedia.probe(new File(dir, "b.mkv"), "v:0", "format=format_name"));
		// The mkv copy is bounced too, doubling its frames.
		assertEquals(2 * frames(src), frames(new File(dir, "b.mkv")), 1);
	}

	/**
	 * The timeout bounds the waits on the executor and its observer.
	 */
	@Test(timeout = 60000)
	public void executorTellsItsErrorObserversAndAFailedStartReachesTheCaller() throws Exception {
		BlockingQueue<String> errors = new ArrayBlockingQueue<>(4);
		FfMpegExecutor ff = FfMpegExecutor.create();
		ff.observerErrors.add(errors::add);
		// The output path lies under /sys/kernel, where the write is expected to fail and be
		// reported to the error observers.
		for (String a : new String[] { "-f", "lavfi", "-i", "testsrc", "-t", "1", "-f", "rawvideo", "-y", "/sys/kernel/x.raw" }) {
			ff.addArgument(a);
		}
		ff.execute(true, "W");
		assertEquals(FfmpegStreamProcessorError.PERMDENW, errors.poll(30, TimeUnit.SECONDS));
		ff.destroy(false);

		// no ffmpeg where the option points: every start fails
		AppOptionsStore options = AppOptionsStore.getInstance();
		// The current path is kept so that the finally block can restore it even when an assertion
		// fails.
		String ffmpeg = options.getOption(FfBaseExecutor.APPOPT_FFMPEGPATH);
		// A file that does not exist in the temp root, so starting ffmpeg cannot succeed.
		options.setOption(FfBaseExecutor.APPOPT_FFMPEGPATH, new File(tmp.getRoot(), "none").getAbsolutePath());
		try {
			FfMpegExecutor missing = FfMpegExecutor.create();
			// The failed start surfaces as an IOException in the calling thread.
			assertThrows(IOException.class, () -> missing.execute(true, "missing"));
			// the GIF conversion fails without deleting its source
			Job j = JobFactory.getJob(src.getAbsolutePath());
			File f = new File(tmp.newFolder(), "keep.mp4");
			TestMedia.ffmpeg("-i", src.getAbsolutePath(), "-c", "copy", f.getAbsolutePath());
			j.getOutputSettings().setOutputFolder(f.getParent());
			j.getOutputSettings().setWrittenOutputFile("mp4", f.getAbsolutePath());
			assertThrows(IOException.class, () -> new VideoToGifConverter().convertToGif(j));
			// The written file must still exist after the failed conversion.
			assertTrue(f.exists());
		} finally {
			options.setOption(FfBaseExecutor.APPOPT_FFMPEGPATH, ffmpeg);
		}
	}
}
