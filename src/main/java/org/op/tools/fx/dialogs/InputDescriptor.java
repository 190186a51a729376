package org.op.tools.fx.dialogs;

/** One field of an {@link InputDialog}. */
public class InputDescriptor {
	/** Position among the fields. */
	public final int index;
	/** Caption, also the key of the field's value in the dialog result. */
	public final String label;
	public final boolean multiline;
	public final String defaultAnswer;
	public final boolean editable;

	public InputDescriptor(int index, String label, boolean multiline, String defaultAnswer, boolean editable) {
		this.index = index;
		this.label = label;
		this.multiline = multiline;
		this.defaultAnswer = defaultAnswer;
		this.editable = editable;
	}
}
