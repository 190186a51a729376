package org.op.tools.fx;

/** Result of loading an FXML file: the root node and its controller. */
public class FxRootControl
{
	public final Object root;
	public final Object controller;

	public FxRootControl(Object root, Object controller)
	{
		this.root = root;
		this.controller = controller;
	}
}
