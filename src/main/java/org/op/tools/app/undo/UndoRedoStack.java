package org.op.tools.app.undo;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo and redo history. A step is added after it was done; adding clears the redo history.
 */
public class UndoRedoStack {

	private final Deque<UndoRedoStep> undoSteps = new ArrayDeque<UndoRedoStep>();
	private final Deque<UndoRedoStep> redoSteps = new ArrayDeque<UndoRedoStep>();

	public synchronized void add(UndoRedoStep step) {
		undoSteps.push(step);
		redoSteps.clear();
	}

	/** Takes back the last done step; nothing when there is none. */
	public synchronized void undo() {
		UndoRedoStep step = undoSteps.poll();
		if (step != null) {
			step.undo();
			redoSteps.push(step);
		}
	}

	/** Does the last undone step again; nothing when there is none. */
	public synchronized void redo() {
		UndoRedoStep step = redoSteps.poll();
		if (step != null) {
			step.redo();
			undoSteps.push(step);
		}
	}
}
