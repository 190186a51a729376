package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.files.FileTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecGif;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;

/**
 * Replaces each written output with a version that plays forward and then in reverse.
 */
public class VideoBounceMaker {

	public void makeBounce(Job job) {
		makeBounce(job, null);
	}
	
	public void makeBounce(Job job, String paletteFile) {
		for (String writtenFile: job.getOutputSettings().getWrittenOutputFiles().values()) {
			String fileBounce = VideoBounceMaker.createBounce(job, writtenFile, paletteFile);
			if (fileBounce != null) {
				// The original is replaced only when ffmpeg did not throw; the target is deleted
				// first so the rename does not meet an existing file.
				new File(writtenFile).delete();
				new File(fileBounce).renameTo(new File(writtenFile));
			}
		}
		
	}
	
	private static String createBounce(Job job, String fileIn, String paletteFile) {
		OutputSettings out = job.getOutputSettings();
		// The extension of the file to replace, so the bounce is encoded into its container.
		String fileOut = FileTools.replaceExtension(out.getOutputFile(true), FileTools.getExtension(fileIn));
		// A fresh name, so that no existing file is overwritten.
		fileOut = FileTools.makeSureDoesNotExist(fileOut);
		
		FfMpegExecutor ffmpeg = FfMpegExecutor.create();
		ffmpeg.setLogArguments(true);
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(fileIn);
		
		if (paletteFile != null) {
			ffmpeg.addArgument("-i");
			ffmpeg.addArgument(paletteFile);
			ffmpeg.addArgument("-filter_complex");
			// With a palette, the second input is the palette for paletteuse, and the output codec
			// has to be a CodecGif or the cast below throws.
			ffmpeg.addArgument("[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [x];[x][1:v] paletteuse[v]");
			ffmpeg.addArgument("-map");
			ffmpeg.addArgument("[v]");
			CodecGif codecGif = (CodecGif)out.getOutCodec();
			codecGif.putVideoParams(ffmpeg, job);
		} else {
			boolean hasAudio = hasAudio(fileIn);
			ffmpeg.addArgument("-filter_complex");
			// When the written video has audio, the reversed audio is joined as well, so sound
			// stays aligned with the reversed frames.
			if (hasAudio) {
			    	// concat videos with audio
			    	ffmpeg.addArgument("[0:v]reverse,fifo[rv];[0:a]areverse[ra];[0:v][0:a][rv] [ra]concat=n=2:v=1:a=1 [v] [a]");
			} else {
			    	// concat videos without audio
			    	ffmpeg.addArgument("[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]");
			}
			ffmpeg.addArgument("-map");
			ffmpeg.addArgument("[v]");
			if (hasAudio) {
			    	ffmpeg.addArgument("-map");
			    	ffmpeg.addArgument("[a]");
			}
		}
		
		ffmpeg.addArgument("-y");
		ffmpeg.addArgument(fileOut);
		try {
			ffmpeg.execute(true, "bounce");
			
			return fileOut;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ffmpeg.destroy(true);
		}
		// Null tells the caller to keep the original file.
		return null;
	}

	private static boolean hasAudio(String file) {
		try {
			return new VideoMetaReader().getInfoSilent(file).getAudio() != null;
		} catch (Exception e) {
			return false;
		}
	}
}
