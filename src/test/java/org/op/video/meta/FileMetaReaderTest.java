/*
 * Imports generated media through JobFactory and checks what is read from it. For a video this is
 * duration, frame rate, width and the lack of audio. For a JPEG into which the test splices its
 * own EXIF segment, it is height, maker, model and 35mm focal length. It also checks how file
 * paths are classified by extension.
 */
package org.op.video.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.app.AppFixture;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.TestMedia;
import org.op.video.processor.ffmpeg.meta.VideoInfo;

/** Importing media reads its streams and EXIF data. */
public class FileMetaReaderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void importsVideoWithOddRateAndNoAudio() throws Exception {
		// The rate 30000/1001 is about 29.97003 fps, and only a video source is given, so the file
		// has no audio stream.
		File ntsc = TestMedia.file(tmp.getRoot(), "ntsc.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30000/1001", "-t", "2", "-pix_fmt",
				"yuv420p");
		Job job = JobFactory.getJob(ntsc.getAbsolutePath());
		assertFalse(job.isImage());
		VideoInfo info = job.getVideoInfo();
		// Two seconds read back as 2000 within 50. The exact 29.97 with zero delta means the
		// reported rate is rounded from 29.97003.
		assertEquals(2000, info.getDuration(), 50);
		assertEquals(29.97, info.getVideo().getFrameRate(), 0);
		assertEquals(320, job.getOriginalSize().width, 0);
		assertNull(info.getAudio());
	}

	@Test
	public void importsImageWithExif() throws Exception {
		File plain = new File(tmp.getRoot(), "plain.jpg");
		TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", plain.getAbsolutePath());
		byte[] jpg = Files.readAllBytes(plain.toPath());
		ByteArrayOutputStream withExif = new ByteArrayOutputStream();
		// The first two bytes are the JPEG start-of-image marker; the APP1 segment goes right
		// after them, and the rest of the file follows unchanged.
		withExif.write(jpg, 0, 2);
		withExif.write(exifSegment("Canon", "TestCam", 28));
		withExif.write(jpg, 2, jpg.length - 2);
		File photo = new File(tmp.getRoot(), "photo.jpg");
		Files.write(photo.toPath(), withExif.toByteArray());

		Job job = JobFactory.getJob(photo.getAbsolutePath());
		assertTrue(job.isImage());
		assertEquals(240, job.getOriginalSize().height, 0);
		assertEquals("Canon", job.getExifReader().getMaker());
		assertEquals("TestCam", job.getExifReader().getModel());
		assertEquals(28, job.getExifReader().getFocalLength35mm(), 0);
		assertTrue(job.getMetaInfo(), job.getMetaInfo().contains("Canon TestCam"));
	}

	/** APP1 segment: IFD0 with make, model and a sub-IFD holding the 35mm focal length */
	private static byte[] exifSegment(String make, String model, int focal35) {
		ByteBuffer tiff = ByteBuffer.allocate(100);
		// Offsets count from the TIFF header. IFD0 starts at 8 and holds 3 entries, so it ends at
		// 8+2+3*12+4 = 50, where the strings begin. With Canon and TestCam, the model is at 56 and
		// the sub-IFD at 64.
		int makeAt = 50, modelAt = makeAt + make.length() + 1, subAt = modelAt + model.length() + 1;
		tiff.put(new byte[] { 'M', 'M', 0, 42 }).putInt(8).putShort((short) 3);
		tiff.putShort((short) 0x010F).putShort((short) 2).putInt(make.length() + 1).putInt(makeAt);
		tiff.putShort((short) 0x0110).putShort((short) 2).putInt(model.length() + 1).putInt(modelAt);
		tiff.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(subAt).putInt(0);
		tiff.position(makeAt);
		tiff.put((make + "\0" + model + "\0").getBytes());
		// The sub-IFD holds one SHORT entry and takes 18 bytes, so tiffLength is 82 here. The
		// 100-byte buffer leaves 50 bytes from offset 50 on, so make and model together may have
		// at most 30 characters, or put overflows.
		tiff.putShort((short) 1).putShort((short) 0xA405).putShort((short) 3).putInt(1).putShort((short) focal35).putShort((short) 0).putInt(0);
		int tiffLength = tiff.position();
		ByteBuffer seg = ByteBuffer.allocate(4 + 6 + tiffLength);
		// The segment length counts itself and the six-byte Exif header but not the marker: 2+6+82
		// = 90 here, in a 92-byte segment.
		seg.putShort((short) 0xFFE1).putShort((short) (2 + 6 + tiffLength)).put("Exif\0\0".getBytes()).put(tiff.array(), 0, tiffLength);
		return seg.array();
	}

	@Test
	public void fileTypesClassifyPaths() {
		// Upper-case .JPG still counts as an image, so the extension check ignores case.
		assertTrue(FileTypes.isImage("/a/b/Photo.JPG"));
		assertFalse(FileTypes.isImage("/a/b/clip.mp4"));
		assertTrue(FileTypes.isAudio("song.mp3"));
		assertFalse(FileTypes.isAudio("clip.mov"));
	}
}
