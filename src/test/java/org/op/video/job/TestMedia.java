package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;

/** Test media made with ffmpeg's lavfi sources, and a look at written files with ffprobe. */
public class TestMedia {

	/** Runs ffmpeg with the given arguments (after -y), failing the test if it fails. */
	public static void ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-y", "-loglevel", "error"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		Assert.assertEquals(out, 0, p.waitFor());
	}

	/** Runs ffmpeg with the given arguments and dir/name as output; returns that file. */
	public static File file(File dir, String name, String... args) throws Exception {
		File f = new File(dir, name);
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.add(f.getAbsolutePath());
		ffmpeg(all.toArray(new String[0]));
		return f;
	}

	/** 320x240 25 fps testsrc, with a sine tone unless noAudio, of the given seconds */
	public static File video(File dir, String name, double seconds, boolean noAudio) throws Exception {
		File f = new File(dir, name);
		List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25"));
		if (!noAudio) {
			args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100"));
		}
		args.addAll(Arrays.asList("-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", f.getAbsolutePath()));
		ffmpeg(args.toArray(new String[0]));
		return f;
	}

	/** ffprobe value, e.g. probe(f, "v:0", "stream=width,height") gives "320,240" */
	public static String probe(File f, String streams, String entries) throws Exception {
		List<String> cmd = Arrays.asList("/usr/bin/ffprobe", "-v", "error", "-select_streams", streams, "-count_frames",
				"-show_entries", entries, "-of", "csv=p=0", f.getAbsolutePath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}
}
