/*
 * Runs on the FX thread once a download ends and turns its outcome into messages. With no
 * exception it marks the dialog successful and shows a success info; on macOS it first shows an
 * extra confirmation notice. Otherwise it marks failure and maps the exception type to an error
 * message. Either way it closes the dialog last.
 */
package org.op.tools.fx.dialogs;

import java.net.UnknownHostException;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.misc.StringTools;
import org.op.tools.web.DownloadMd5MismatchException;

final class DownloaderDialogFinishedTask
	implements Runnable
{

	public final void run()
	{
		String msg;
		// A null exception means the download succeeded.
		if(exception == null)
		{
			if(OsTools.isOsMac())
				FxDialogs.info(dialog.dialogStage, JavaApplication.getLabel("gatekeeper"), JavaApplication.getLabel("confirmffmpeg"));
			// Set before close so a caller reading isSuccess after the dialog closes sees the
			// outcome.
			dialog.success = true;
			msg = JavaApplication.getLabel("cdlsuccessm1") + StringTools.BR + JavaApplication.getLabel("cdlsuccessm2");
			FxDialogs.info(dialog.dialogStage, JavaApplication.getLabel("cdlsuccesst"), msg);
			dialog.close();
			return;
		}
		dialog.success = false;
		// Cancellation and MD5 mismatch get fixed label texts, while an unknown host and any other
		// exception also show the exception message.
		if(exception instanceof InterruptedException)
			msg = JavaApplication.getLabel("cdlcanc");
		else
		if(exception instanceof DownloadMd5MismatchException)
			msg = JavaApplication.getLabel("cdlerr1") + StringTools.BR + JavaApplication.getLabel("cdlerr2");
		else
		if(exception instanceof UnknownHostException)
			msg = JavaApplication.getLabel("cdlerrhost") + StringTools.BR + exception.getMessage();
		else
			msg = JavaApplication.getLabel("cdlerr3") + StringTools.BR + exception.getMessage();
		// The error box comes first, and the dialog closes after it.
		FxDialogs.error(dialog.dialogStage, JavaApplication.getLabel("cdlerr4"), msg);
		dialog.close();
	}

	private Exception exception;
	private DownloaderDialog dialog;

	DownloaderDialogFinishedTask(DownloaderDialog dialog, Exception exception)
	{
		this.dialog = dialog;
		this.exception = exception;
	}
}
