package org.op.tools.app.undo;

/**
 * A user action that can be taken back and done again.
 */
public interface UndoRedoStep {
	void undo();

	void redo();
}
