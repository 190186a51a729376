package org.op.video.app;

import javafx.application.Platform;
import javafx.scene.control.Hyperlink;

import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.IAboutLicenseCheck;

import static org.op.tools.app.JavaApplication.getLabel;

/** Licence state and key input of the About dialogs, through the program's licence manager. */
final class AboutLicenseCheck implements IAboutLicenseCheck
{
	private final VideoApp app;

	AboutLicenseCheck(VideoApp app)
	{
		this.app = app;
	}

	@Override
	public void checkLicense(Hyperlink target, boolean showOnLink)
	{
		String text = getLabel("licstate") + " " + app.getLicenseManager().getDisplayName(app.getLicenseLevel());
		if (showOnLink)
		{
			Platform.runLater(() -> target.setText(text));
		}
	}

	/** Asks for a key; a key that gives no licence level is refused and not stored. */
	@Override
	public void showLicenseKeyInput()
	{
		String key = FxDialogs.input(app.getMainStage(), getLabel("lickeyenter"), getLabel("lickey"));
		if (key == null || key.trim().isEmpty())
		{
			return;
		}
		if (app.getLicenseManager().setKey(key))
		{
			FxDialogs.info(app.getMainStage(), getLabel("lickeyenter"), getLabel("lickeyok"));
		}
		else
		{
			FxDialogs.error(app.getMainStage(), getLabel("lickeyenter"), getLabel("lickeybad"));
		}
	}
}
