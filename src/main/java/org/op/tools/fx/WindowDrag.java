package org.op.tools.fx;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/** Moves a stage while one of its nodes is dragged with the mouse. */
public class WindowDrag
{
	private final Stage stage;
	private double offsetX;
	private double offsetY;

	public WindowDrag(Stage stage)
	{
		this.stage = stage;
	}

	public void addDraggableNode(Node node)
	{
		node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			offsetX = stage.getX() - e.getScreenX();
			offsetY = stage.getY() - e.getScreenY();
		});
		node.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			stage.setX(e.getScreenX() + offsetX);
			stage.setY(e.getScreenY() + offsetY);
		});
	}
}
