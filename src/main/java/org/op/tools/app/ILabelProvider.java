package org.op.tools.app;

/**
 * Source of UI labels by key.
 */
public interface ILabelProvider {
	String getLabel(String id);
}
