/*
 * Shows a list of slide images in a modal utility dialog, stepped through with Next/Prev buttons
 * and one small navigation button per slide. The static show loads the FXML, fills the
 * controller's image list and opens it with showModal. Once the dialog is open, doWhenDialogOpen
 * builds the image view and navigation buttons and shows the current slide. All handlers share
 * index and redraw through showCurrentSlide.
 */
package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.WrappedImageView;

public class TutorialCarouselDialog extends ModalDialog
{
	private WrappedImageView imageView;

	public static void show(Stage stage, List<Image> slides, String title) {
		// Slides are added before showModal because showModal blocks in showAndWait until the
		// dialog closes, and doWhenDialogOpen, which reads the list, runs later through
		// Platform.runLater.
		FxRootControl rootControl = FxTools.load(FXML);
		((TutorialCarouselDialog) rootControl.controller).images.addAll(slides);
		((TutorialCarouselDialog) rootControl.controller).showModal(
			rootControl,
			stage,
			title,
			StageStyle.UTILITY,
			false,
			FxDialogs.cssSheets
		);
	}

	@FXML
	public Label fxLblHeader;

	@FXML
	public HBox fxHbButtons;
	@FXML
	public HBox fxHbImg;
	@FXML
	public Button fxBtnNext;
	@FXML
	public Button fxBtnPrev;

	public static final String FXML = "/org/op/tools/fx/dialogs/TutorialCarousel.fxml";
	private final List<Image> images = new ArrayList<>();

	/**
	 * Index of the shown slide; the handlers keep it between 0 and images.size()-1, so slides must
	 * hold at least one image.
	 */
	int index = 0;

	@Override
	protected void doWhenDialogOpen()
	{
		this.imageView = new WrappedImageView();
		this.fxHbImg.getChildren().add(imageView);
		// Add buttons
		for (int i = 0; i < images.size(); i++) {
			// A final copy of i is captured by the handler, so each button jumps to its own slide.
			final int slideIndex = i;
			final Button btn = new Button();
			btn.setText("");

			FxTools.setRegionAllSizes(btn, 14);
			fxHbButtons.getChildren().add(btn);

			btn.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public final void handle(ActionEvent event)
				{
					index = slideIndex;
					showCurrentSlide();
				}
			});
		}

		FxTools.setRegionAllSizes(fxBtnNext, 24);
		FxTools.setRegionAllSizes(fxBtnPrev, 24);

		// Show image
		showCurrentSlide();

		// Set the titles
		fxLblHeader.setText(JavaApplication.getLabel("tutheader") + " " + JavaApplication.getApp().getAppName());
	}

	@FXML
	public void fxHandleBtnNext() {
		// On the last slide, Next closes the dialog instead of advancing; with 3 images and index
		// 2, close() runs.
		if (index >= images.size() - 1) {
			close();
			return;
		}
		index++;
		if (index >= images.size()) {
			index = images.size() - 1;
		}
		showCurrentSlide();
	}

	@FXML
	public void fxHandleBtnPrev() {
		index--;
		if (index < 0) {
			index = 0;
		}
		showCurrentSlide();
	}

	final void showCurrentSlide() {
		imageView.setImage(images.get(index));

		// Set button states
		boolean last = index >= images.size() - 1;
		// Both classes are removed first, so only one of them remains after each call.
		fxBtnNext.getStyleClass().remove("tutbtnnext");
		fxBtnNext.getStyleClass().remove("tutbtnexit");
		if (last) {
			fxBtnNext.getStyleClass().add("tutbtnexit");
		} else {
			fxBtnNext.getStyleClass().add("tutbtnnext");
		}

		fxBtnPrev.setDisable(index <= 0);

		// The "on" state for the corresponding button should be highlighted
		for (int i = 0; i < fxHbButtons.getChildren().size(); i++) {
			Node node = fxHbButtons.getChildren().get(i);
			// clear() removes every style class, leaving only the on or off class on each
			// navigation button.
			node.getStyleClass().clear();
			if (i == index) {
				node.getStyleClass().add("tutbtnnavon");
			} else {
				node.getStyleClass().add("tutbtnnavoff");
			}
		}
	}
}
