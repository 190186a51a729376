package org.op.video.app;

/**
 * Start class for a class-path run: the java launcher refuses a main class that extends
 * javafx.application.Application when JavaFX is not on the module path.
 */
public class VideoAppMain
{
	public static void main(String[] args)
	{
		VideoAppLauncher.main(args);
	}
}
