/*
 * Tests StringTools formatting that must not depend on the default locale. It also tests
 * StringTools' XML escaping and colour code, both directly and through BaseXml's writers and
 * readers via a small subclass.
 */
package org.op.tools.misc;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.op.video.job.copypaste.BaseXml;
import org.w3c.dom.Node;

public class StringToolsTest {

	/** ffmpeg rejects "25,00" and "640.0x360.0": arguments must not follow the default locale. */
	@Test
	public void ffmpegArgumentsIgnoreLocale() {
		Locale before = Locale.getDefault();
		try {
			// Under German defaults String.format writes a decimal comma, as the first assertion
			// shows, but StringTools must still write a dot.
			Locale.setDefault(Locale.GERMANY);
			assertEquals("25,00", String.format("%.2f", 25.0));
			assertEquals("25.00", StringTools.toString(25.0, 2));
			assertEquals("0.042", StringTools.toString(0.0417, 3));
			assertEquals("640x360", StringTools.toSizeString(640.0, 360.0));
			assertEquals("320x180", StringTools.toSizeString(320, 180));
			// 3723004 ms is 1 h (3600000) + 2 min (120000) + 3 s (3000) + 4 ms, giving
			// 01:02:03.004.
			assertEquals("01:02:03.004", StringTools.getMsToTimeString(3723004L));
			assertEquals("00:00:00.480", StringTools.getMsToTimeString(480));
			int frameNr = 12;
			assertEquals("00012", StringTools.toString(frameNr, 5));
		} finally {
			// Restoring the locale in finally keeps the German setting from leaking into later
			// tests.
			Locale.setDefault(before);
		}
	}

	/** Writes text and a colour the way BaseXml does, parses the XML and reads them back. */
	@Test
	public void xmlSafeStringAndColorRoundTrip() throws Exception {
		// The text holds markup characters, both quote kinds, a percent sign, a newline, non-ASCII
		// letters and a CDATA end sequence, so each kind of escaping gets exercised.
		String text = "a<b> & \"c\" 'd' 50% 1+1\nÄö € ]]>";
		Color color = new Color(0x12, 0xab, 0xf0);
		assertEquals(text, StringTools.fromXmlSafeString(StringTools.toXmlSafeString(text)));
		assertEquals("#12abf0", StringTools.getColorHexCode(color));

		Xml xml = new Xml();
		String doc = "<root>" + xml.write("text", text) + xml.write("color", color) + "</root>";
		Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(StringTools.getInputStream(doc)).getDocumentElement();
		assertEquals(text, xml.readString(root, "text"));
		assertEquals(color, xml.readColor(root, "color"));
	}

	private static class Xml extends BaseXml {
		String write(String name, Object value) {
			// value is declared as Object, so the cast is what selects BaseXml's Color overload of
			// openClose.
			return value instanceof Color ? openClose(name, (Color) value) : openClose(name, value);
		}

		String readString(Node in, String name) {
			return getChildNodeValueString(in, name);
		}

		Color readColor(Node in, String name) {
			return getChildNodeValueColor(in, name, null);
		}
	}
}
