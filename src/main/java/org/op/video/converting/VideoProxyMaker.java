/*
 * Re-encodes a video into a temporary MJPEG .mov at the highest quality scale and returns that
 * file's path. The path is returned even when ffmpeg fails, because the IOException is only
 * printed.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoProxyMaker {

	public String getProxyVideo(String fileName) {
		File proxyFile = FileTools.createTempFile(JavaApplication.getApp().getAppFolderName(), "mov");
		String fileOut = proxyFile.getAbsolutePath();
		
		FfMpegExecutor ffproxy = FfMpegExecutor.create();
		ffproxy.setLogArguments(true);
		ffproxy.addArgument("-i");
		ffproxy.addArgument(fileName);
		ffproxy.addArgument("-c:v");
		ffproxy.addArgument("mjpeg");
		ffproxy.addArgument("-qscale:v");
		ffproxy.addArgument("1");
		ffproxy.addArgument("-y");
		ffproxy.addArgument(fileOut);
		try {
			ffproxy.execute(true, "proxy");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ffproxy.destroy(true);
		}
		
	    	return fileOut;
	}
	
}
