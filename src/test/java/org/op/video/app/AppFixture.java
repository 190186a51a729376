package org.op.video.app;

import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;

/** The program's application object for tests, constructed once without the FX toolkit. */
public class AppFixture {

	private static VideoApp app;

	public static synchronized VideoApp app() {
		if (app == null) {
			JavaFxApplication.TESTRUN = true;
			CvLib.loadLibrary();
			app = new VideoApp();
		}
		return app;
	}
}
