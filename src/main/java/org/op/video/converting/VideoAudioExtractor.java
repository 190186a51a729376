/*
 * Extracts the audio of a job's input file into a given output file with one ffmpeg run. The
 * command is built as input, then subclass audio arguments, then the overwrite flag, then the
 * output path. Subclasses choose the audio arguments and report the file extension that fits them.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public abstract class VideoAudioExtractor {
	final protected Job job;
	
	public VideoAudioExtractor(Job job) {
		this.job = job;
	}
	
	protected abstract void appendAudioFormat(FfMpegExecutor ffmpeg);
	public abstract String getExtension();
	
	////////////////////////////////////////////////////////
	
	public void extractAudio(File output) throws IOException {

		FfMpegExecutor ffmpeg = FfMpegExecutor.create();
		ffmpeg.setLogArguments(true);
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(this.job.getFileName());
		appendAudioFormat(ffmpeg);
		ffmpeg.addArgument("-y");
		ffmpeg.addArgument(output.getAbsolutePath());
		try {
			ffmpeg.execute(true, "audioextract");
		} catch (IOException e) {
			// Logged and passed on to the caller.
			JavaApplication.log(e);
			throw e;
		} finally {
			ffmpeg.destroy(true);
		}
	}
}
