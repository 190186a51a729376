/*
 * Lets a layout pane size an image view: preferred sizes come from the image, and resize turns the
 * assigned box into fit sizes that the image scales into while keeping its ratio.
 */
package org.op.tools.fx.controls;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/** An ImageView that a layout pane can resize; the image keeps its ratio inside. */
public class WrappedImageView extends ImageView
{
	public WrappedImageView()
	{
		setPreserveRatio(true);
		setSmooth(true);
	}

	/**
	 * Layout panes only resize resizable nodes; without this the view would keep its image's size.
	 */
	@Override public boolean isResizable() { return true; }

	@Override public double minWidth(double height) { return 40; }
	@Override public double minHeight(double width) { return 40; }
	@Override public double maxWidth(double height) { return 16384; }
	@Override public double maxHeight(double width) { return 16384; }

	@Override
	public double prefWidth(double height)
	{
		Image img = getImage();
		return img == null ? minWidth(height) : img.getWidth();
	}

	@Override
	public double prefHeight(double width)
	{
		Image img = getImage();
		return img == null ? minHeight(width) : img.getHeight();
	}

	@Override
	public void resize(double width, double height)
	{
		// For example, a 200x100 image resized to 100x100 shows at 100x50.
		setFitWidth(width);
		setFitHeight(height);
	}
}
