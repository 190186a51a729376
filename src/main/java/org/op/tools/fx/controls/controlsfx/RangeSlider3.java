package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Control;

/**
 * Range slider with three values: low, mid and high. Only the values are kept; the control has
 * no skin, as nothing in the program shows one.
 */
public class RangeSlider3 extends Control
{
	private final DoubleProperty lowValue = new SimpleDoubleProperty(this, "lowValue", 0);
	private final DoubleProperty midValue = new SimpleDoubleProperty(this, "midValue", 50);
	private final DoubleProperty highValue = new SimpleDoubleProperty(this, "highValue", 100);

	public DoubleProperty lowValueProperty() { return lowValue; }
	public DoubleProperty midValueProperty() { return midValue; }
	public DoubleProperty highValueProperty() { return highValue; }
}
