package org.op.tools.fx;

import org.op.tools.app.ILabelProvider;

/** Labels from the application's resource bundle in the selected language. */
public class FxBundleLabelProvider implements ILabelProvider
{
	@Override
	public String getLabel(String id)
	{
		return FxTools.getBundle().getString(id);
	}
}
