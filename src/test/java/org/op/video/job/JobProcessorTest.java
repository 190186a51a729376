/*
 * Runs real exports through JobProcessor, each into a fresh temporary folder, and checks the
 * results with ffprobe through TestMedia.probe or with OpenCV image reads. The tests cover every
 * video codec at the chosen size, cut sections with speed, fps, volume, music and metadata,
 * bouncing and audio removal, and the trial watermark on stills and frame exports. They also cover
 * a writer whose ffmpeg cannot start, cancelling mid-export, retrying a failed palette pass and
 * stopping a gif export once that pass fails.
 */
package org.op.video.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.app.AppFixture;
import org.op.video.job.codec.CodecGif;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecMjpegMov;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.CodecWmv;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideoAsFramesJpg;
import org.op.video.job.codec.OutputCodecVideoAsFramesPng;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.op.video.processor.ffmpeg.execute.FfBaseExecutor;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.VideoProcessorPaletteGen;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/** Exports through JobProcessor as the program runs them, checked with ffprobe. */
public class JobProcessorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	private static Job videoJob(String name, double seconds) throws Exception {
		return JobFactory.getJob(TestMedia.video(tmp.getRoot(), name, seconds, false).getAbsolutePath());
	}

	/**
	 * A new folder per call keeps files of earlier exports apart, which the frame-folder counts
	 * rely on; process must report success, and the path returned is the one the settings record
	 * as written.
	 */
	private static File export(Job job) throws Exception {
		File out = tmp.newFolder();
		assertTrue(new JobProcessor(out.getAbsolutePath()).process(job, true));
		return new File(job.getOutputSettings().getWrittenOutputFile());
	}

	@Test
	public void exportsToEveryVideoCodecAtOutputSize() throws Exception {
		Job job = videoJob("codecs.mp4", 1);
		// Video and audio codec names per codec, in the same order as the codecs array; gif has no
		// audio stream, so its probe yields an empty string.
		String[][] expected = { { "h264", "aac" }, { "mjpeg", "aac" }, { "vp8", "vorbis" }, { "wmv2", "wmav2" }, { "theora", "vorbis" },
				{ "rawvideo", "pcm_s16le" }, { "gif", "" } };
		OutputCodec[] codecs = { new CodecH264Mp4(), new CodecMjpegMov(), new CodecWebm(), new CodecWmv(), new CodecOgg(),
				new CodecUncompressedAvi(), new CodecGif() };
		for (int i = 0; i < codecs.length; i++) {
			job.getOutputSettings().setOutCodec(codecs[i]);
			job.getOutputSettings().setOutSize(160, 120);
			File written = export(job);
			assertEquals(written.getName(), expected[i][0] + ",160,120", TestMedia.probe(written, "v:0", "stream=codec_name,width,height"));
			int frames = Integer.parseInt(TestMedia.probe(written, "v:0", "stream=nb_read_frames"));
			// A 1 s clip at 25 fps gives about 25 frames; 20 to 26 allows for codecs that drop or
			// add a few at the ends.
			assertTrue(written.getName() + " " + frames, frames >= 20 && frames <= 26);
			assertEquals(written.getName(), expected[i][1], TestMedia.probe(written, "a:0", "stream=codec_name"));
		}
		for (OutputCodec frames : new OutputCodec[] { new OutputCodecVideoAsFramesJpg(), new OutputCodecVideoAsFramesPng() }) {
			job.getOutputSettings().setOutCodec(frames);
			// Frame codecs write one image per frame into a folder, the parent of the recorded
			// output file; the 160 px width set in the loop above still applies.
			File dir = export(job).getParentFile();
			assertTrue(frames.getDisplayName(), dir.listFiles().length >= 24 && dir.listFiles().length <= 26);
			Mat frame = CvTools.readImage(dir.listFiles()[0].getAbsolutePath());
			assertEquals(160, frame.width());
		}
	}

	@Test
	public void exportHonoursSectionSpeedFpsAudioMusicAndMeta() throws Exception {
		Job job = videoJob("settings.mp4", 3);
		File music = new File(tmp.getRoot(), "music.mp3");
		TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=frequency=880", "-t", "1", music.getAbsolutePath());
		// Frames 25 to 75 of the 3 s clip at 25 fps are 2 s of source.
		job.getCutSections().get(0).setStartFrame(25);
		job.getCutSections().get(0).setEndFrame(75);
		job.getJobParts().getSpeed().setEnabled(true);
		job.getJobParts().getSpeed().setSpeed(2);
		OutputSettings out = job.getOutputSettings();
		out.setOutFps(10);
		out.setAudioVolume(0.5);
		out.setMusicStream(music.getAbsolutePath());
		out.getMeta().setEnabled(true);
		out.getMeta().setArtist("Tester");
		File written = export(job);
		// 2 s of source at double speed = 1 s, at 10 fps
		assertEquals("10/1,10", TestMedia.probe(written, "v:0", "stream=r_frame_rate,nb_read_frames"));
		// Music added at half volume still comes out as two-channel AAC.
		assertEquals("aac,2", TestMedia.probe(written, "a:0", "stream=codec_name,channels"));
		assertEquals("Tester", TestMedia.probe(written, "v:0", "format_tags=artist"));

		// music whose duration cannot be read: the export goes out with the video's own sound
		File unreadable = new File(tmp.getRoot(), "unreadable.mp3");
		java.nio.file.Files.write(unreadable.toPath(), "no sound".getBytes());
		out.setMusicStream(unreadable.getAbsolutePath());
		written = export(job);
		assertEquals("aac,2", TestMedia.probe(written, "a:0", "stream=codec_name,channels"));

		out.setRemoveAudio(true);
		out.setMusicStream("");
		// Bouncing plays the 10 output frames forward and back, giving 20; with audio removed and
		// no music there is no audio stream at all.
		out.setBounce(true);
		written = export(job);
		assertEquals("", TestMedia.probe(written, "a:0", "stream=codec_name"));
		// bounced: forward and back
		assertEquals("20", TestMedia.probe(written, "v:0", "stream=nb_read_frames"));
	}

	/** Writes one frame straight into the writer's pipes */
	static class Writer extends QpVideoFramesWriteWriter {
		Writer(Job job) {
			super(new OrderedQueue(), job, new Size(320, 240), false);
		}

		void writeFrame() throws Exception {
			writeImageDataByteBuffertoFfmpeg(1, 0, new byte[16]);
		}
	}

	@Test(timeout = 60000)
	public void writerWhoseFfmpegCannotStartFailsAndSaysSo() throws Exception {
		Job job = videoJob("nowriter.mp4", 1);
		AppOptionsStore options = AppOptionsStore.getInstance();
		String ffmpeg = options.getOption(FfBaseExecutor.APPOPT_FFMPEGPATH);
		// The ffmpeg path option points at a missing file only while the writer is built; finally
		// restores it so later exports use the real ffmpeg.
		options.setOption(FfBaseExecutor.APPOPT_FFMPEGPATH, new File(tmp.getRoot(), "none").getAbsolutePath());
		Writer writer;
		try {
			writer = new Writer(job);
		} finally {
			options.setOption(FfBaseExecutor.APPOPT_FFMPEGPATH, ffmpeg);
		}
		// begin must leave the writer cancelled, and writing a frame afterwards must surface as
		// ExecutionException rather than blocking.
		writer.begin();
		assertTrue(writer.isCancelled());
		assertThrows(ExecutionException.class, writer::writeFrame);
	}

	@Test
	public void exportsImageToJpgAndPngAndVideoWithTrialWatermark() throws Exception {
		// The watermark checks below hold only at license level 0.
		assertEquals(0, JavaApplication.getApp().getLicenseLevel());
		File img = new File(tmp.getRoot(), "photo.png");
		TestMedia.ffmpeg("-f", "lavfi", "-i", "color=black:size=320x240", "-frames:v", "1", img.getAbsolutePath());
		Job job = JobFactory.getJob(img.getAbsolutePath());
		for (OutputCodec codec : new OutputCodec[] { new CodecJpg(), new CodecPng() }) {
			job.getOutputSettings().setOutCodec(codec);
			job.getOutputSettings().setOutSize(100, 75);
			File written = export(job);
			assertTrue(written.getName(), written.getName().endsWith("." + codec.getFileExtension()));
			Mat mat = CvTools.readImage(written.getAbsolutePath());
			assertEquals(100, mat.width());
			assertEquals(75, mat.height());
			// the trial watermark lightens the black centre
			assertTrue(Core.mean(mat.submat(new Rect(30, 25, 40, 25))).val[0] > 5);
		}
		Job video = JobFactory.getJob(TestMedia.file(tmp.getRoot(), "black.mp4", "-f", "lavfi", "-i", "color=black:size=320x240:rate=25", "-t", "1",
				"-pix_fmt", "yuv420p").getAbsolutePath());
		video.getOutputSettings().setOutCodec(new OutputCodecVideoAsFramesPng());
		Mat frame = CvTools.readImage(export(video).getParentFile().listFiles()[0].getAbsolutePath());
		// The same check on a frame of a PNG-frames export shows video frames are marked as well.
		assertTrue(Core.mean(frame.submat(new Rect(100, 90, 120, 60))).val[0] > 5);
	}

	@Test
	public void cancelStopsExport() throws Exception {
		Job job = videoJob("long.mp4", 20);
		File out = tmp.newFolder();
		JobProcessor processor = new JobProcessor(out.getAbsolutePath());
		AtomicReference<JobProgress> progress = new AtomicReference<>();
		Thread t = new Thread(() -> {
			processor.process(job, p -> {
				// Cancelling once more than 10 frames are reported must end the run well before
				// the 500 frames of a 20 s clip at 25 fps; the run is given 60 s to finish.
				if (p.getFrames() > 10) {
					processor.cancel();
				}
				progress.set(p);
			}, null, false, true);
		});
		t.start();
		t.join(60000);
		assertFalse(t.isAlive());
		assertTrue(progress.get().getFrames() < 400);
		assertNull(progress.get().getException());
		// A cancelled export reports no exception and leaves nothing in its output folder.
		assertEquals(0, out.listFiles().length);
	}

	@Test
	public void retriesAFailedPassWithItsOwnKindOnEachJob() throws Exception {
		Job job = videoJob("retry.mp4", 1);
		job.getOutputSettings().setOutCodec(new CodecGif());
		JobProcessor processor = new JobProcessor(tmp.newFolder().getAbsolutePath());
		// three jobs in a row each fail once: each gets its retry, with a palette pass again
		for (int i = 0; i < 3; i++) {
			File palette = tmp.newFile("palette" + i + ".png");
			// This palette pass returns an error without doing any work, so each job's first pass
			// fails; the export still succeeds and the palette file gets written, which means the
			// processor ran a fresh palette pass of its own.
			VideoProcessor failsOnce = new VideoProcessorPaletteGen(job, palette.getAbsolutePath()) {
				@Override
				public Exception process(boolean export) {
					return new Exception("busy");
				}
			};
			assertTrue(processor.processVideo(job, null, null, false, failsOnce, false));
			assertTrue(palette.length() > 0);
		}
	}

	@Test
	public void gifStopsAfterAFailedPalettePass() throws Exception {
		File clip = TestMedia.video(tmp.getRoot(), "gone.mp4", 1, false);
		Job job = JobFactory.getJob(clip.getAbsolutePath());
		job.getOutputSettings().setOutCodec(new CodecGif());
		// Deleting the source after import makes the gif's palette pass fail; process returns
		// false and the listener sees exactly one exception, so no later pass runs and reports
		// another.
		assertTrue(clip.delete());
		List<Exception> errors = new CopyOnWriteArrayList<>();
		assertFalse(new JobProcessor(tmp.newFolder().getAbsolutePath()).process(job, p -> {
			if (p.getException() != null) {
				errors.add(p.getException());
			}
		}, null, false, true));
		assertEquals(1, errors.size());
	}
}
