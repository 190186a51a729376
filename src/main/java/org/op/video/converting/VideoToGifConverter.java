/*
 * Turns a job's written video into a GIF in two ffmpeg passes. The first builds a palette image
 * from the video. The second plays the frames forward, then reversed, and maps them onto that
 * palette. The palette and the source video are deleted afterwards.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecGif;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoToGifConverter {

	
	public void convertToGif(Job job) throws IOException {
		
		// Sets the GIF codec on the output settings before anything else reads them.
		job.getOutputSettings().setOutCodec(new CodecGif());
		
		String writtenFile = job.getOutputSettings().getWrittenOutputFile();
		

		File palettePNG = FileTools.createTempFile(JavaApplication.getApp().getAppFolderName(), "png");
		String filePNG = palettePNG.getAbsolutePath();
		FfMpegExecutor ffmpegPNG = FfMpegExecutor.create();
		ffmpegPNG.setLogArguments(true);
		ffmpegPNG.addArgument("-i");
		ffmpegPNG.addArgument(writtenFile);
		ffmpegPNG.addArgument("-vf");
		ffmpegPNG.addArgument("palettegen");
		ffmpegPNG.addArgument("-y");
		ffmpegPNG.addArgument(filePNG);

		

		
		try {
			ffmpegPNG.execute(true, "gif");
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after printing, so a failed palette pass stops the conversion before the
			// GIF pass.
			throw e;
		} finally {
			ffmpegPNG.destroy(true);
		}
		
		// pause before the palette image is used
		ThreadTools.sleep(2000);
		
		
		OutputSettings out = job.getOutputSettings();

		
		
		FfMpegExecutor ffGif = FfMpegExecutor.create();
		ffGif.setLogArguments(true);
		ffGif.addArgument("-i");
		ffGif.addArgument(writtenFile);
		ffGif.addArgument("-i");
		ffGif.addArgument(filePNG);
		ffGif.addArgument("-filter_complex");
		// Input 0 is the video and input 1 the palette: concat joins the forward and reversed
		// frames, then paletteuse maps the result onto the palette.
		ffGif.addArgument("[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]; [v][1:v] paletteuse [x]");
		ffGif.addArgument("-map");
		ffGif.addArgument("[x]");
		ffGif.addArgument("-y");
		ffGif.addArgument(out.getOutputFile(true));
		
		try {
			ffGif.execute(true, "gif");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			ffGif.destroy(true);
		}

		
		// A pass that fails to start throws before this, so the source file is only deleted once
		// both passes have run.
		new File(filePNG).delete();			
		new File(writtenFile).delete();			

	}
	
}
