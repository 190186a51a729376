/*
 * Wires one Runnable to the value changes of many JavaFX controls or properties, so a form can
 * react whenever any input moves. Each control is matched by type to the property that holds its
 * user value, and a ChangeListener that runs the action is attached there. A third helper attaches
 * one event filter to many controls. Listeners are added and never removed, so calling a method
 * twice on the same control makes the action run twice per change.
 */
package org.op.tools.fx.misc;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextInputControl;

import org.op.tools.fx.controls.controlsfx.RangeSlider3;

/**
 * This class can set specific filters for various FX controls.
 *  
 */
public class StandardEventsListener {
	/**
	 * Text controls are checked in their own if, apart from the else-if chain below. A control
	 * whose type is not named here gets no listener and raises no error.
	 */
	public static void initStandardEvents(Control[] controls, final Runnable action) {
		for(final Control control : controls) {
			if(control instanceof TextInputControl) {
				((TextInputControl)control).textProperty().addListener(new ChangeListener<String>() {
					public final void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
						action.run();
					}
				});
			}
			
			if(control instanceof CheckBox) {
				((CheckBox) control).selectedProperty().addListener(new ChangeListener<Boolean>() {
					public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						action.run();
					}
				});
			} else if(control instanceof RadioButton) {
				((RadioButton) control).selectedProperty().addListener(new ChangeListener<Boolean>() {
					public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						action.run();
					}
				});
			} else if(control instanceof Slider) {
				((Slider) control).valueProperty().addListener(new ChangeListener<Number>() {
					public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						// Skips a notification whose old and new numbers are equal as doubles, so
						// the action runs only when the numeric value really differs.
						if(oldValue.doubleValue() != newValue.doubleValue()) {
							action.run();
						}
					}
				});
			} else if(control instanceof RangeSlider3) {
				((RangeSlider3)control).lowValueProperty().addListener(new ChangeListener<Number>() {
					public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if(oldValue.doubleValue() != newValue.doubleValue()) {
							action.run();
						}
					}
				});
				((RangeSlider3)control).midValueProperty().addListener(new ChangeListener<Number>() {
					public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if(oldValue.doubleValue() != newValue.doubleValue()) {
							action.run();
						}
					}
				});
				((RangeSlider3)control).highValueProperty().addListener(new ChangeListener<Number>() {
					public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if(oldValue.doubleValue() != newValue.doubleValue()) {
							action.run();
						}
					}
				});
			} else if(control instanceof ChoiceBox) {
				((ChoiceBox<?>) control).getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
					public final void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			} else if(control instanceof ListView) {
				((ListView<?>)control).getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
					public final void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			} else if(control instanceof ColorPicker) {
				((ColorPicker)control).valueProperty().addListener(new ChangeListener<Object>() {
					public final void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			}
		}
	}
	
	/**
	 * Does the same for bare properties of any type: every change the property reports runs the
	 * action, with no equality filter.
	 */
	public static void initStandardEvents(Property<?>[] properties, final Runnable action) {
		for(final Property<?> property : properties) {
			property.addListener(new ChangeListener<Object>() {
				public final void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
					action.run();
				}
			});
		}
	}
	
	/**
	 * Adds one shared handler as an event filter on each control. Filters run in the capturing
	 * phase, before the controls' own handlers, so the handler can consume the event first.
	 */
	public static <T> void setEventFilter(final Control[] controls, final EventType eventType, final EventHandler eventHandler) {
		for(Control control : controls) {
			control.addEventFilter(eventType, eventHandler);
		}
	}
}
