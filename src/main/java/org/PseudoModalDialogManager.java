/*
 * Singleton that stacks pseudo-modal dialogs on the application's overlay pane: showDialog shows
 * the newest dialog and disables the rest, then updatePreventClose mirrors the dialogs' close
 * flags onto the application.
 */
package org;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxAnimations;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.dialogs.PseudoModalDialog;

public final class PseudoModalDialogManager {

	public static PseudoModalDialogManager getInstance() { return instance; }
	/**
	 * Built eagerly at class load, so the application and its overlay pane must already exist
	 * then.
	 */
	private static PseudoModalDialogManager instance = new PseudoModalDialogManager();
	private PseudoModalDialogManager() { }

	public final List<PseudoModalDialog> dialogs = new ArrayList<>();
	public final Pane overlayPane = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();

	public final void showDialog(PseudoModalDialog dialog) {
		((Pane) overlayPane.getChildren().get(0)).getChildren().add(dialog.pane);
		dialogs.add(dialog);
		// Only the first dialog darkens the overlay, raises it and fades it in.
		if(dialogs.size() == 1) {
			overlayPane.toFront();
			overlayPane.setStyle("-fx-background-color: rgba(0, 0, 0, .5);");
			FxAnimations.animateOpacity(new Node[] {overlayPane}, new double[] {1.0}, null);
		}
		// Earlier dialogs lose their control root and are disabled, so only the newest is usable.
		for(PseudoModalDialog d : dialogs) {
			if(d != dialog) {
				d.pane.getChildren().remove(d.control.root);
				d.pane.setDisable(true);
			}
		}
		updatePreventClose();
	}

	public final void updatePreventClose() {
		// Closing is blocked if any dialog requests it; an empty list clears the flag.
		boolean preventClose = false;
		for(PseudoModalDialog d : dialogs) {
			preventClose = preventClose || d.isPreventCloseApp();
		}
		JavaApplication.getApp().setPreventClose(preventClose);
	}
}
