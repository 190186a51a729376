/*
 * Action handler that opens its fixed URL through FxBrowser when the hyperlink it is attached to
 * fires; AboutDialogPdf creates one for each web link.
 */
package org.op.tools.fx.dialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.op.tools.fx.FxBrowser;

final class AboutDialogWeblinkHandler
	implements EventHandler<ActionEvent>
{

	public final void handle(ActionEvent event)
	{
		FxBrowser.navigate(url);
	}

	private String url;

	AboutDialogWeblinkHandler(String url)
	{
		this.url = url;
	}
}
