/*
 * Undo step that switches a tab pane to one of two saved tabs: undo selects the undo tab and redo
 * selects the redo tab. A null pane or tab makes that direction do nothing.
 */
package org.op.tools.fx.controls.undo;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.op.tools.app.undo.UndoRedoStep;

public class UndoRedoTabSelection implements UndoRedoStep {

	private final TabPane tabPane;
	private final Tab undoTab;
	private final Tab redoTab;

	public UndoRedoTabSelection(TabPane tabPane, Tab undoTab, Tab redoTab) {
		this.tabPane = tabPane;
		this.undoTab = undoTab;
		this.redoTab = redoTab;
	}

	@Override
	public void redo() {
		if (tabPane != null && redoTab != null) {
			try {
				// The pane carries a Boolean in its user data only while the selection changes;
				// finally resets it to null even if select throws.
				tabPane.setUserData(new Boolean(true));
				tabPane.getSelectionModel().select(redoTab);
			} finally {
				tabPane.setUserData(null);
			}
		}
	}

	@Override
	public void undo() {
		if (tabPane != null && undoTab != null) {
			try {
				tabPane.setUserData(new Boolean(true));
				tabPane.getSelectionModel().select(undoTab);
			} finally {
				tabPane.setUserData(null);
			}
		}
	}
}
