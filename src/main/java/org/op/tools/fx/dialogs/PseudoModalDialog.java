package org.op.tools.fx.dialogs;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.PseudoModalDialogManager;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.JavaFxApplication;

/**
 * A simple container for one UI dialog window instance for dynamic window management.
 * This is done by trying to simulate the appearance of a modal dialog box of sorts by using
 * a VBox on the overlay with drop shadow.
 *
 */
public abstract class PseudoModalDialog
{
	public Pane pane = null;
	public FxRootControl control = null;
	private Runnable onClose = null;

	/**
	 * Indicates whether this dialog prevents the application from being closed.
	 */
	public abstract boolean isPreventCloseApp();

	/**
	 * Intended to be instance-specific initialization.
	 *
	 */
	protected abstract void init();

	/**
	 * Static and mutable, so the fraction is shared by every dialog. For example, an overlay 1200
	 * wide gives a dialog 600 wide.
	 */
	public static double WIDTH_FRACTION = .5;
	/**
	 * Set by close(), which also removes the width listener from the overlay.
	 */
	boolean closed = false;
	private ChangeListener<Number> widthListener = null;

	/**
	 * Close a pseudomodal dialog.
	 */
	protected void close()
	{
		PseudoModalDialogManager manager = PseudoModalDialogManager.getInstance();
		manager.dialogs.remove(this);
		manager.overlayPane.widthProperty().removeListener(widthListener);
		((Pane) manager.overlayPane.getChildren().get(0)).getChildren().remove(pane);
		// When dialogs is not empty, its last element is treated as the topmost dialog.
		if (manager.dialogs.size() <= 0) {
			// No dialog left: hide the overlay
			manager.overlayPane.toBack();
			manager.overlayPane.setStyle("-fx-background-color: transparent;");
			manager.overlayPane.setOpacity(0.0);
		} else {
			// Reactivate the topmost remaining dialog
			PseudoModalDialog top = manager.dialogs.get(manager.dialogs.size() - 1);
			// Re-adds the top dialog's content only if it was detached, so it is never added
			// twice.
			if (!top.pane.getChildren().contains(top.control.root)) {
				top.pane.getChildren().add((Node) top.control.root);
			}
			top.pane.setDisable(false);
		}
		manager.updatePreventClose();
		// closed is set and onClose runs only after the removal and the updatePreventClose() call have finished.
		closed = true;
		if (onClose != null) {
			onClose.run();
		}
	}

	/**
	 * Shows the dialog with the given title; closable adds a close button.
	 */
	public void show(FxRootControl view, String title, boolean closable)
	{
		show(view, title, closable, null);
	}

	public void show(FxRootControl view, String title, boolean closable, Runnable onClose)
	{
		this.onClose = onClose;
		this.control = view;

		Pane overlayPane = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();
		Pane contentPane = (Pane) view.root;
		// Width is based on the overlay's current width, which is 0 if the overlay has not been
		// laid out yet.
		double width = overlayPane.getWidth() * WIDTH_FRACTION;
		VBox container = new VBox();
		container.setPrefWidth(width);
		container.setMaxWidth(width);
		// Height is fixed to the content's current height and is never updated afterwards.
		container.setPrefHeight(contentPane.getHeight());
		container.setMaxHeight(contentPane.getHeight());
		container.setSpacing(5);
		container.setPadding(new Insets(5));

		widthListener = new ChangeListener<Number>() {

			@Override
			public final void changed(ObservableValue<? extends Number> observable, Number oldWidth, Number newWidth)
			{
				if (!closed) {
					double width = newWidth.doubleValue() * WIDTH_FRACTION;
					container.setPrefWidth(width);
					container.setMaxWidth(width);
				}
			}
		};
		overlayPane.widthProperty().addListener(widthListener);

		this.pane = container;
		HBox bar = new HBox();
		HBox.setHgrow(bar, Priority.ALWAYS);
		VBox.setVgrow(bar, Priority.NEVER);
		bar.setAlignment(Pos.TOP_CENTER);

		Label lbl = new Label(title);
		lbl.setTextAlignment(TextAlignment.CENTER);
		lbl.setAlignment(Pos.CENTER);
		lbl.setStyle("-fx-font-weight:bold;");
		lbl.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(lbl, Priority.ALWAYS);
		bar.getChildren().add(lbl);

		if (closable) {
			// The button has no text and is styled through its id.
			Button closeButton = new Button("");
			closeButton.setId("btnClosePseudo");
			closeButton.setPrefHeight(14);
			closeButton.setMaxHeight(14);

			closeButton.setPrefWidth(14);
			closeButton.setMaxWidth(14);

			HBox.setHgrow(closeButton, Priority.NEVER);
			VBox.setVgrow(closeButton, Priority.NEVER);

			bar.getChildren().add(closeButton);
			closeButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public final void handle(ActionEvent event)
				{
					close();
				}
			});
			HBox.setHgrow(closeButton, Priority.NEVER);
		}

		pane.getChildren().add(bar);
		pane.getChildren().add(contentPane);

		// setup the visual effects
		pane.setStyle("-fx-background-color: -basecolor-dark;-fx-background-radius:10;-fx-border-radius:10;-fx-border-color:-linecolor-light;-fx-effect: dropshadow( three-pass-box, rgba(0,0,0,1) , 10, 0.25 , 7, 7 );");
		VBox.setVgrow(contentPane, Priority.NEVER);
		// The dialog is registered before init(), so init() runs after it is already in place.
		PseudoModalDialogManager.getInstance().showDialog(this);
		init();
	}
}
