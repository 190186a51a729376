package org.op.tools.fx.dialogs;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.StageHierarchy;
import org.op.tools.fx.WindowDrag;

/**
 * Use this for showing a stage as a dialog.
 *
 */
public abstract class ModalDialog extends Parent
{
	/**
	 * Overlay opacity applied only while an undecorated or transparent dialog is open; it is reset
	 * to 0.0 once the dialog closes.
	 */
	public static final double OVERLAY_OPACITY = 0.4;

	protected StageHierarchy dialogStage = null;
	boolean draggable = false;
	protected Stage parentStage = null;
	protected Scene scene = null;
	protected Pane rootPane = null;

	/**
	 * Closes the dialog. Potential operations when closing the window should be implemented in
	 * a listener rather than this method.
	 */
	protected void close()
	{
		// dialogStage is set only by showModal, so calling this first throws a
		// NullPointerException. Closing the stage makes the blocked showAndWait call return.
		dialogStage.close();
	}

	/**
	 * Called once the dialog has been opened.
	 */
	protected abstract void doWhenDialogOpen();

	@FXML
	public void fxHandleBtnMinimize()
	{
		dialogStage.setIconified(true);
	}

	public StageHierarchy getDialogStage()
	{
		return dialogStage;
	}

	public void showModal(FxRootControl dialog, Stage parent, String title, StageStyle stageStyle)
	{
		showModal(dialog, parent, title, stageStyle, false, null);
	}

	public void showModal(FxRootControl dialog, Stage parent, String title, StageStyle stageStyle, boolean draggable)
	{
		showModal(dialog, parent, title, stageStyle, draggable, null);
	}

	public void showModal(FxRootControl dialog, Stage parent, String title, StageStyle stageStyle, boolean draggable, String[] cssSheets)
	{
		showModal(dialog, parent, title, stageStyle, draggable, cssSheets, null, null);
	}

	/**
	 * Show this as a dialog.
	 *
	 * @param dialog
	 *            The control to be used as the contents of the dialog.
	 * @param parent
	 *            The owner stage; the main stage is used if null.
	 * @param title
	 *            The dialog title.
	 * @param stageStyle
	 *            The style of the dialog stage.
	 * @param draggable
	 *            True, if the window should include draggable code (undecorated
	 *            windows only).
	 * @param cssSheets
	 *            Stylesheets to add to the dialog scene, may be null.
	 * @param width
	 *            The dialog width, may be null.
	 * @param height
	 *            The dialog height, may be null.
	 */
	public void showModal(
		FxRootControl dialog,
		Stage parent,
		String title,
		StageStyle stageStyle,
		boolean draggable,
		String[] cssSheets,
		Double width,
		Double height
	)
	{
		try  {
			// If the main stage's window is not showing, the dialog is not opened at all. A
			// failure during this lookup is only printed, and the dialog still opens.
			if (!(((JavaFxApplication) JavaApplication.getApp()).getMainStage().getScene().getWindow().isShowing())) {
				System.out.println("showing when closed?!");
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.draggable = draggable;
		this.parentStage = parent == null ? ((JavaFxApplication) JavaApplication.getApp()).getMainStage() : parent;

		// The control's root must be a Pane, or this cast throws a ClassCastException.
		rootPane = (Pane) dialog.root;
		dialogStage = new StageHierarchy();
		dialogStage.setParentWindow(this.parentStage);
		try {
			dialogStage.getIcons().add(((JavaFxApplication) JavaApplication.getApp()).getAppIcon());
		} catch (Exception ex) {
			// silent
		}
		scene = new Scene(rootPane, Color.TRANSPARENT);

		// Stylesheets
		if (cssSheets != null) {
			for (String cssSheet : cssSheets) {
				scene.getStylesheets().add(cssSheet);
			}
		}

		// Acts only on the change from not iconified to iconified, and only for draggable dialogs.
		// It walks up the parent chain, iconifying each stage, and stops after the first parent
		// that is not a StageHierarchy.
		dialogStage.iconifiedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public final void changed(ObservableValue<? extends Boolean> observable, Boolean wasIconified, Boolean iconified)
			{
				if (iconified && !wasIconified && ModalDialog.this.draggable) {
					// Iconify all parent stages above the current level
					StageHierarchy curParent = dialogStage;
					while (curParent.getParentStage() != null) {
						Stage parentStage = curParent.getParentStage();
						parentStage.setIconified(true);
						if (parentStage instanceof StageHierarchy) {
							curParent = (StageHierarchy) parentStage;
						} else {
							break;
						}
					}
				}
			}
		});
		dialogStage.setScene(scene);
		dialogStage.setTitle(title);
		// Modality, owner and style must be set before the stage is first shown, or JavaFX throws
		// an IllegalStateException.
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.initOwner(this.parentStage);
		dialogStage.initStyle(stageStyle);

		// Center the dialog over the parent stage
		if (parentStage != null) {
			// Centers the dialog using the root pane's preferred size. For example, a parent at
			// x=100 with width 800 and a preferred width of 400 gives x = 100 + (800 - 400) / 2 =
			// 300.
			dialogStage.setX(parentStage.getX() + (parentStage.getWidth() - rootPane.getPrefWidth()) / 2);
			dialogStage.setY(parentStage.getY() + (parentStage.getHeight() - rootPane.getPrefHeight()) / 2);
		}

		if (draggable) {
			// Make the dialog window draggable
			new WindowDrag(dialogStage).addDraggableNode(rootPane);
		}

		// Show the overlay
		if (stageStyle == StageStyle.UNDECORATED || stageStyle == StageStyle.TRANSPARENT) {
			Pane overlayPane = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();
			overlayPane.toFront();
			overlayPane.setOpacity(OVERLAY_OPACITY);
		}

		if (stageStyle != StageStyle.UNDECORATED && stageStyle != StageStyle.TRANSPARENT) {
			rootPane.getStyleClass().add("defaultWindowUtility");
		} else {
			rootPane.getStyleClass().add("defaultWindowTransparent");
		}

		if (width != null) {
			dialogStage.setWidth(width);
		}
		if (height != null) {
			dialogStage.setHeight(height);
		}

		// This is queued before showAndWait blocks, so it runs inside the dialog's nested event
		// loop after the stage is shown.
		Platform.runLater(new Runnable() {

			@Override
			public final void run()
			{
				// Bring the dialog to front
				dialogStage.toFront();
				doWhenDialogOpen();
			}
		});
		try {
			// Blocks until the dialog closes. Exceptions are printed, and the overlay below is
			// still reset.
			dialogStage.showAndWait();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Hide the overlay
		if (stageStyle == StageStyle.UNDECORATED || stageStyle == StageStyle.TRANSPARENT) {
			Pane overlayPane = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();
			overlayPane.toBack();
			overlayPane.setOpacity(0.0);
		}
	}
}
