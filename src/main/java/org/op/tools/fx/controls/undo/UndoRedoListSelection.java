/*
 * Undo step that restores a list view's selection: undo reselects the saved undo items and redo
 * reselects the saved redo items. The list view and both item lists are fixed at construction, and
 * a null list view or null item list makes that direction a no-op.
 */
package org.op.tools.fx.controls.undo;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

import org.op.tools.app.undo.UndoRedoStep;

public class UndoRedoListSelection implements UndoRedoStep {

	private final ListView listView;
	private final ObservableList undoItems;
	private final ObservableList redoItems;

	public UndoRedoListSelection(ListView listView, ObservableList undoItems, ObservableList redoItems) {
		this.listView = listView;
		this.undoItems = undoItems;
		this.redoItems = redoItems;
	}

	@Override
	public void redo() {
		if (listView != null && redoItems != null) {
			select(redoItems);
		}
	}

	/**
	 * Replaces the whole selection: it clears the selection first, so afterwards only the given
	 * items that the selection model accepts are selected, in iteration order.
	 */
	protected void select(ObservableList items) {
		try {
			// Marks the list view with a Boolean in its user data while the replay runs; the
			// finally block clears the mark even if a select call throws.
			listView.setUserData(new Boolean(true));
			listView.getSelectionModel().clearSelection();
			for (Object object : items) {
				listView.getSelectionModel().select(object);
			}
		} finally {
			listView.setUserData(null);
		}
	}

	@Override
	public void undo() {
		if (listView != null && undoItems != null) {
			select(undoItems);
		}
	}
}
