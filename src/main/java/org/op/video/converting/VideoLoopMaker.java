/*
 * Repeats each written output file a configured number of times. It writes an ffmpeg concat list
 * that names the file repeatedly and stream-copies that list into a new file, which then replaces
 * the original under its name.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoLoopMaker {
	
	/** writes a concat list file that names the given file count times */
	private static File createLoopList(String fileName, int count) {
		try {
			File listFile = FileTools.createTempFile(JavaApplication.getApp().getAppFolderName(), "txt");
			
			String listString = "";
			for (int i=0; i<count; i++) {
				// Escapes single quotes the way the concat list expects inside quoted names: it's
				// becomes it'\''s.
				String escapedFileName = fileName.replace("'", "'\\''");
				listString += "file '"+escapedFileName+"'"+StringTools.BR;
			}
			FileTools.writeStringToFile(listFile, listString);
			
			
			return listFile;

		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return null;
	}
	
	public void makeLoop(Job job) {
		for (String writtenFile: job.getOutputSettings().getWrittenOutputFiles().values()) {
			OutputSettings out = job.getOutputSettings();
			String fileOut = out.getOutputFile(true);
			for (String outputFile: out.getOutputFiles(true)) {
				// Prefers the output path whose extension matches the written file, so the copy
				// keeps its container; otherwise the default output path is used.
				if (FileTools.getExtension(writtenFile).equalsIgnoreCase(FileTools.getExtension(outputFile))) {
					fileOut = outputFile;
					break;
				}
			}
			fileOut = FileTools.makeSureDoesNotExist(fileOut);
			
			// A list that cannot be written yields null, and that file is left unchanged.
			File loop = createLoopList(writtenFile, out.getLoopCount());
			if (loop == null) {
				continue;
			}
			FfMpegExecutor ffmpeg = FfMpegExecutor.create();
			ffmpeg.setLogArguments(true);
			ffmpeg.addArgument("-f");
			ffmpeg.addArgument("concat");
			// -safe 0 lets the list contain absolute paths.
			ffmpeg.addArgument("-safe");
			ffmpeg.addArgument("0");
			ffmpeg.addArgument("-i");
			ffmpeg.addArgument(loop.getAbsolutePath());
			ffmpeg.addArgument("-c");
			ffmpeg.addArgument("copy");
			ffmpeg.addArgument("-y");
			ffmpeg.addArgument(fileOut);
			try {
				ffmpeg.execute(true, "loop");
				ffmpeg.destroy(true);
				
				// Only reached when ffmpeg ran without an IOException, so a failed run leaves the
				// original in place.
				new File(writtenFile).delete();
				new File(fileOut).renameTo(new File(writtenFile));
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				ffmpeg.destroy(false);
			}
		}
	}
	
}
