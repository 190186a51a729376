/*
 * Runs "ffmpeg -hide_banner -i path", reads all of stderr into a string and parses it line by
 * line. The parser takes the duration line, the first Video stream line and the first Audio stream
 * line. A missing stream stays null and a missing duration stays 0.
 */
package org.op.video.processor.ffmpeg.meta;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Size;

/**
 * Reads a media file's duration and streams from the banner "ffmpeg -i file" prints on stderr.
 */
public class VideoMetaReader {

	/**
	 * Hours, minutes and seconds with an optional fraction. Example: "Duration: 00:01:02.50" gives
	 * (0·3600 + 1·60 + 2.5) × 1000 = 62500 ms.
	 */
	private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
	/**
	 * Group 1 is the stream type, group 2 the codec up to the first space or comma, and group 3
	 * the rest of the line, where size and rate are searched.
	 */
	private static final Pattern STREAM = Pattern.compile("Stream #\\S*: (Video|Audio): ([^ ,]+)(.*)");
	/**
	 * Width and height of 1 to 5 digits, preceded by a space or comma and followed by a space,
	 * comma, ']' or line end, so a longer digit run cannot match. Example: " 1920x1080," gives
	 * 1920 and 1080.
	 */
	private static final Pattern SIZE = Pattern.compile("[ ,](\\d{1,5})x(\\d{1,5})(?=[ ,\\]]|$)");
	/**
	 * Takes the first rate labelled fps or tbr; in "25 fps, 25 tbr" it is 25.
	 */
	private static final Pattern FPS = Pattern.compile("([\\d.]+) (fps|tbr)");

	/**
	 * @return the info, with null streams that were not found
	 * @throws Exception if ffmpeg cannot be run
	 */
	public VideoInfo getInfoSilent(String path) throws Exception {
		FfMpegExecutor ffmpeg = FfMpegExecutor.create();
		ffmpeg.addArgument("-hide_banner");
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(path);
		String banner;
		try {
			ffmpeg.execute(false, "meta");
			InputStream err = ffmpeg.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads until read() returns -1 at end of stream, collecting the whole banner before
			// parsing.
			while ((n = err.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			banner = bytes.toString(StandardCharsets.UTF_8);
		} finally {
			ffmpeg.destroy(false);
		}
		return parse(banner);
	}

	static VideoInfo parse(String banner) {
		long durationMs = 0;
		VideoInfo.VideoStream video = null;
		VideoInfo.AudioStream audio = null;
		for (String line : banner.split("\\r?\\n")) {
			Matcher m = DURATION.matcher(line);
			if (m.find()) {
				durationMs = Math.round((Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
						+ Double.parseDouble(m.group(3))) * 1000);
				// A duration line is never also checked as a stream line.
				continue;
			}
			m = STREAM.matcher(line);
			if (!m.find()) {
				continue;
			}
			String rest = m.group(3);
			// Only the first video stream is kept. A missing size gives null and a missing rate
			// gives 0 fps.
			if (m.group(1).equals("Video") && video == null) {
				Matcher ms = SIZE.matcher(rest);
				Size size = ms.find() ? new Size(Integer.parseInt(ms.group(1)), Integer.parseInt(ms.group(2))) : null;
				Matcher mf = FPS.matcher(rest);
				double fps = mf.find() ? Double.parseDouble(mf.group(1)) : 0;
				video = new VideoInfo.VideoStream(m.group(2), size, fps);
			} else if (m.group(1).equals("Audio") && audio == null) {
				audio = new VideoInfo.AudioStream(m.group(2));
			}
		}
		return new VideoInfo(durationMs, video, audio);
	}
}
