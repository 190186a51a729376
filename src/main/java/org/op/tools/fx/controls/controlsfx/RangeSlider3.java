package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Region;

/**
 * Horizontal slider with three thumbs: low, mid and high, kept in that order between min and
 * max.
 */
public class RangeSlider3 extends Control
{
	private final DoubleProperty min = new SimpleDoubleProperty(this, "min", 0);
	private final DoubleProperty max = new SimpleDoubleProperty(this, "max", 100);
	private final DoubleProperty lowValue = new SimpleDoubleProperty(this, "lowValue", 0);
	private final DoubleProperty midValue = new SimpleDoubleProperty(this, "midValue", 50);
	private final DoubleProperty highValue = new SimpleDoubleProperty(this, "highValue", 100);

	public RangeSlider3()
	{
		getStyleClass().add("range-slider");
	}

	public DoubleProperty minProperty() { return min; }
	public DoubleProperty maxProperty() { return max; }
	public DoubleProperty lowValueProperty() { return lowValue; }
	public DoubleProperty midValueProperty() { return midValue; }
	public DoubleProperty highValueProperty() { return highValue; }

	@Override
	protected Skin<?> createDefaultSkin()
	{
		return new RangeSlider3Skin(this);
	}

	/** A track with three draggable thumbs. */
	private static final class RangeSlider3Skin extends SkinBase<RangeSlider3>
	{
		private static final double THUMB = 12;
		private final Region track = new Region();
		private final Region[] thumbs = new Region[3];
		private final DoubleProperty[] values;

		RangeSlider3Skin(RangeSlider3 s)
		{
			super(s);
			values = new DoubleProperty[] { s.lowValue, s.midValue, s.highValue };
			track.getStyleClass().add("track");
			getChildren().add(track);
			for (int i = 0; i < 3; i++)
			{
				final int idx = i;
				thumbs[i] = new Region();
				thumbs[i].getStyleClass().add(i == 1 ? "mid-thumb" : "thumb");
				thumbs[i].setOnMouseDragged(e -> {
					double x = thumbs[idx].localToParent(e.getX(), 0).getX() - THUMB / 2;
					double range = getSkinnable().getWidth() - THUMB;
					double v = s.min.get() + (s.max.get() - s.min.get()) * Math.max(0, Math.min(1, x / range));
					double lo = idx == 0 ? s.min.get() : values[idx - 1].get();
					double hi = idx == 2 ? s.max.get() : values[idx + 1].get();
					values[idx].set(Math.max(lo, Math.min(hi, v)));
				});
				values[i].addListener(o -> getSkinnable().requestLayout());
				getChildren().add(thumbs[i]);
			}
		}

		@Override
		protected void layoutChildren(double x, double y, double w, double h)
		{
			RangeSlider3 s = getSkinnable();
			double cy = y + (h - THUMB) / 2;
			track.resizeRelocate(x + THUMB / 2, cy + THUMB / 2 - 2, w - THUMB, 4);
			double span = s.max.get() - s.min.get();
			for (int i = 0; i < 3; i++)
			{
				double f = span <= 0 ? 0 : (values[i].get() - s.min.get()) / span;
				thumbs[i].resizeRelocate(x + f * (w - THUMB), cy, THUMB, THUMB);
			}
		}

		@Override protected double computePrefWidth(double h, double t, double r, double b, double l) { return 140; }
		@Override protected double computePrefHeight(double w, double t, double r, double b, double l) { return THUMB + 6; }
	}
}
