package org.op.video.app;

import java.util.List;

import javafx.application.Application;
import javafx.stage.Stage;

import org.op.opencv.CvLib;

/**
 * Starts the program: without arguments the main window, with FILE... [--out DIR]
 * [--settings JOB.xml] an export of each file that ends the program (status 0 when all
 * succeeded).
 */
public class VideoAppLauncher extends Application
{
	public static void main(String[] args)
	{
		launch(args);
	}

	@Override
	public void start(Stage stage)
	{
		CvLib.loadLibrary();
		VideoApp app = new VideoApp();
		app.setLauncher(this);
		List<String> args = getParameters().getRaw();
		app.setCommandLine(!args.isEmpty());
		app.checkRunningInstance();
		if (!args.isEmpty())
		{
			Thread run = new Thread(() -> {
				int status = CommandLine.run(app, args);
				app.getLogger().finish();
				System.exit(status);
			}, "commandline");
			run.start();
			return;
		}
		app.showMainWindow(stage);
		app.offerFfmpegDownload();
		app.showTutorial(false);
	}
}
