package org.op.tools.fx;

import org.op.tools.app.JavaApplication;

/** Opens documents and web pages in the system browser. */
public class FxBrowser
{
	/** Opens the URL through the launcher's host services; without a launcher it is only logged. */
	public static void navigate(String url)
	{
		JavaApplication.log("Open in browser: " + url);
		JavaFxApplication app = (JavaFxApplication) JavaApplication.getApp();
		if (app.getLauncher() != null)
		{
			app.getLauncher().getHostServices().showDocument(url);
		}
	}
}
