/*
 * Checks on the JavaFX thread that tab and list selection entries pushed onto one UndoRedoStack
 * are replayed in last-in, first-out order. Undo brings back the older selection and redo the
 * newer one. A listener records the tab pane's user data at each selection change, and the test
 * expects it to be Boolean.TRUE during a replay and null afterwards.
 */
package org.op.tools.fx.controls.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.op.video.app.FxTestSupport.runFx;

import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.app.undo.UndoRedoStack;
import org.op.video.app.FxTestSupport;

public class UndoRedoSelectionTest {

	@BeforeClass
	public static void setUp() throws Exception {
		FxTestSupport.mainWindow();
	}

	/** Tab and list selections are undone and redone through the stack, marked as replays while selecting. */
	@Test
	public void testSelectionsUndoneAndRedone() throws Exception {
		runFx(() -> {
			UndoRedoStack stack = new UndoRedoStack();
			Tab a = new Tab("a");
			Tab b = new Tab("b");
			TabPane tabs = new TabPane(a, b);
			// An array cell lets the listener lambda store the value it saw.
			Object[] marked = { null };
			tabs.getSelectionModel().selectedItemProperty().addListener((o, x, y) -> marked[0] = tabs.getUserData());
			tabs.getSelectionModel().select(b);
			// The selection is changed first, and the entry is then recorded with the old tab a
			// and the new tab b.
			stack.add(new UndoRedoTabSelection(tabs, a, b));

			ListView<String> list = new ListView<>(FXCollections.observableArrayList("x", "y", "z"));
			list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			list.getSelectionModel().select("x");
			list.getSelectionModel().select("z");
			stack.add(new UndoRedoListSelection(list, FXCollections.observableArrayList("y"), FXCollections.observableArrayList("x", "z")));

			// The list entry was added last, so the first undo restores y and the second restores
			// tab a.
			stack.undo();
			assertEquals(Arrays.asList("y"), list.getSelectionModel().getSelectedItems());
			stack.undo();
			assertEquals(a, tabs.getSelectionModel().getSelectedItem());
			// TRUE was seen by the listener while the undo was selecting, and the user data is
			// cleared once the undo has finished.
			assertEquals(Boolean.TRUE, marked[0]);
			assertNull(tabs.getUserData());
			stack.redo();
			assertEquals(b, tabs.getSelectionModel().getSelectedItem());
			stack.redo();
			assertEquals(Arrays.asList("x", "z"), list.getSelectionModel().getSelectedItems());
			assertNull(list.getUserData());
		});
	}
}
