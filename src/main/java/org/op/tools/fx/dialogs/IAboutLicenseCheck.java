package org.op.tools.fx.dialogs;

import javafx.scene.control.Hyperlink;

/** Licence part of the About dialogs, supplied by the application. */
public interface IAboutLicenseCheck {

	/**
	 * Checks the licence and shows its state on the hyperlink. May be called from a worker thread.
	 * @param showOnLink whether to write the state on the hyperlink
	 */
	void checkLicense(Hyperlink target, boolean showOnLink);

	/** Asks for a licence key and checks it. FX thread only. */
	void showLicenseKeyInput();
}
