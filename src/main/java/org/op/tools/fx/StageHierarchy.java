package org.op.tools.fx;

import javafx.stage.Stage;

/** A stage window with hierarchy support. */
public class StageHierarchy extends Stage
{
	private Stage parentStage = null;
	
	public Stage getParentStage()
	{
		return parentStage;
	}
	
	/**
	 * Only stores the reference; the Stage's own owner is not changed.
	 */
	public void setParentWindow(Stage owner)
	{
		this.parentStage = owner;
	}
}
