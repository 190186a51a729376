/*
 * Base helpers for writing settings as hand-built XML text and reading them back from a DOM tree.
 * Each writer returns a tag string ending in a newline. Values are escaped with
 * StringTools.toXmlSafeString, and string reads reverse this with fromXmlSafeString. Each reader
 * finds a direct child by name, ignoring case, and parses the text of that child's first child
 * node. Any failure along the way, including a missing child, which shows up as a
 * NullPointerException, is caught, and the reader returns a default instead of throwing.
 */
package org.op.video.job.copypaste;

import java.awt.Color;
import java.awt.Font;

import org.op.tools.misc.StringTools;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseXml {

	protected String close(String tag) {
		return "</" + tag + ">\n";
	}

	/**
	 * Returns the first direct child whose name matches, ignoring case, or null. Callers do not
	 * test for null; they rely on the exception that follows.
	 */
	protected Node getChildNode(Node in, String name) {
		NodeList nl = in.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeName().equalsIgnoreCase(name)) return nl.item(i);
		}
		return null;
	}

	protected boolean getChildNodeValueBool(Node in, String name) {
		return getChildNodeValueBool(in, name, false);
	}

	/**
	 * A missing node, missing text or parse error gives defaultValue. Boolean.parseBoolean itself
	 * never fails, though, so any text other than "true" in any case, such as "yes", gives false
	 * rather than the default.
	 */
	protected boolean getChildNodeValueBool(Node in, String name, boolean defaultValue) {
		Node n = getChildNode(in, name);
		try {
			return Boolean.parseBoolean(n.getChildNodes().item(0).getNodeValue().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Color.decode reads the trimmed text as a decimal, octal or hex integer, for example
	 * "#FF8000" for orange. Text it cannot parse gives defaultValue.
	 */
	protected Color getChildNodeValueColor(Node in, String name, Color defaultValue) {
		Node n = getChildNode(in, name);
		try {
			return Color.decode(n.getChildNodes().item(0).getNodeValue().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	protected double getChildNodeValueDouble(Node in, String name) {
		return getChildNodeValueDouble(in, name, 0);
	}

	protected double getChildNodeValueDouble(Node in, String name, double defaultValue) {
		Node n = getChildNode(in, name);
		try {
			return Double.parseDouble(n.getChildNodes().item(0).getNodeValue().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * There is no default parameter here. On failure, Font.decode(null) supplies the platform
	 * default font, named "Dialog", plain, size 12.
	 */
	protected Font getChildNodeValueFont(Node in, String name) {
		Node n = getChildNode(in, name);
		try {
			return Font.decode(n.getChildNodes().item(0).getNodeValue().trim());
		} catch (Exception e) {
			return Font.decode(null);
		}
	}

	protected int getChildNodeValueInt(Node in, String name) {
		return getChildNodeValueInt(in, name, 0);
	}

	protected int getChildNodeValueInt(Node in, String name, int defaultValue) {
		Node n = getChildNode(in, name);
		try {
			return Integer.parseInt(n.getChildNodes().item(0).getNodeValue().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Unlike the numeric readers, the text is not trimmed, so surrounding whitespace is kept. Any
	 * failure yields an empty string.
	 */
	protected String getChildNodeValueString(Node in, String name) {
		Node n = getChildNode(in, name);
		try {
			return StringTools.fromXmlSafeString(n.getChildNodes().item(0).getNodeValue());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads the given node's own first child rather than looking up a named child, and falls back
	 * to false.
	 */
	protected boolean getNodeValueBool(Node in) {
		try {
			return Boolean.parseBoolean(in.getChildNodes().item(0).getNodeValue().trim());
		} catch (Exception e) {
			return false;
		}
	}

	protected String open(String tag) {
		return "<" + tag + ">\n";
	}

	/**
	 * Only the attribute value is escaped; the tag and attribute name are inserted as given.
	 */
	protected String open(String tag, String param, Object value) {
		String val = StringTools.toXmlSafeString(String.valueOf(value));
		return "<" + tag + " " + param + "=\"" + val + "\">\n";
	}

	protected String openClose(String tag, Color value) {
		return "<" + tag + ">" + StringTools.getColorHexCode(value) + close(tag);
	}

	/**
	 * Writes name-STYLE-size, the dash-separated form Font.decode reads back, e.g. bold Arial at
	 * 14 becomes "Arial-BOLD-14". BOLD plus ITALIC gives BOLDITALIC, and any style matching none
	 * of the three tests is written as PLAIN.
	 */
	protected String openClose(String tag, Font font) {
		String fontStyle = "PLAIN";
		if (font.getStyle() == Font.BOLD) {
			fontStyle = "BOLD";
		} else if (font.getStyle() == Font.ITALIC) {
			fontStyle = "ITALIC";
		} else if (font.getStyle() == Font.BOLD + Font.ITALIC) {
			fontStyle = "BOLDITALIC";
		}
		return "<" + tag + ">" + font.getName() + "-" + fontStyle + "-" + font.getSize() + close(tag);
	}

	/**
	 * String.valueOf turns a null value into the text "null" before escaping.
	 */
	protected String openClose(String tag, Object value) {
		String val = StringTools.toXmlSafeString(String.valueOf(value));
		return "<" + tag + ">" + val + close(tag);
	}
}
