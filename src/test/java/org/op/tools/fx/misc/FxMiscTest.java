/*
 * Checks two FX helpers. StandardEventsListener must run one shared action for each real value
 * change of several control types. DoubleStringConverter parses text into a double clamped to its
 * range and prints it with two decimals. The class setup shows the main window once, so the FX
 * toolkit is running before runFx is used.
 */
package org.op.tools.fx.misc;

import static org.junit.Assert.assertEquals;
import static org.op.video.app.FxTestSupport.runFx;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.fx.controls.controlsfx.RangeSlider3;
import org.op.video.app.FxTestSupport;

public class FxMiscTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// runFx needs a started FX toolkit, and mainWindow starts it at most once per JVM, so
		// several test classes can call it.
		FxTestSupport.mainWindow();
	}

	/** Every value change of a supported control runs the action once; a slider set to its value does not. */
	@Test
	public void testStandardEventsFireOnControlChanges() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		runFx(() -> {
			TextField text = new TextField();
			CheckBox check = new CheckBox();
			Slider slider = new Slider(0, 10, 5);
			RangeSlider3 range = new RangeSlider3();
			ChoiceBox<String> choice = new ChoiceBox<>(FXCollections.observableArrayList("a", "b"));
			ListView<String> list = new ListView<>(FXCollections.observableArrayList("a", "b"));
			ColorPicker color = new ColorPicker();
			// Expected count 9: the text, the check box, the slider going from 5 to 7, the range's
			// three values, the choice, the list and the colour each change once. setValue(5)
			// equals the slider's start value and is no change.
			StandardEventsListener.initStandardEvents(new Control[] { text, check, slider, range, choice, list, color }, runs::incrementAndGet);
			text.setText("x");
			check.setSelected(true);
			slider.setValue(5);
			slider.setValue(7);
			range.lowValueProperty().set(10);
			range.midValueProperty().set(60);
			range.highValueProperty().set(90);
			choice.getSelectionModel().select("b");
			list.getSelectionModel().select("a");
			color.setValue(Color.RED);
		});
		assertEquals(9, runs.get());
	}

	/** Parsed values are clamped to the range; values print with two decimals. */
	@Test
	public void testDoubleStringConverterClamps() {
		DoubleStringConverter c = new DoubleStringConverter(0.0, 1.0);
		// With range 0 to 1, 5 clamps down to 1.0 and -2.5 clamps up to 0.0. The no-argument
		// converter keeps 7.5 as it is, so it does not clamp.
		assertEquals(1.0, c.fromString("5").doubleValue(), 0);
		assertEquals(0.0, c.fromString("-2.5").doubleValue(), 0);
		assertEquals(0.25, c.fromString("0.25").doubleValue(), 0);
		assertEquals(7.5, new DoubleStringConverter().fromString("7.5").doubleValue(), 0);
		assertEquals("0.50", c.toString(0.5));
	}

	/** A cleared field's empty or null text counts as 0, clamped to the range. */
	@Test
	public void testDoubleStringConverterEmptyText() {
		assertEquals(0.0, new DoubleStringConverter().fromString("").doubleValue(), 0);
		// With a 0.5 to 1.0 range, null reads as 0 and is then clamped up to 0.5.
		assertEquals(0.5, new DoubleStringConverter(0.5, 1.0).fromString(null).doubleValue(), 0);
	}
}
