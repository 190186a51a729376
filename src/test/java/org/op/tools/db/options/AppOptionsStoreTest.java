/*
 * Checks that three options written through AppOptionsStore read back unchanged after
 * DbTools.close. They are a string containing a backslash and quotes, a boolean, and an integer
 * incremented twice.
 */
package org.op.tools.db.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.db.DbTools;
import org.op.video.app.AppFixture;

public class AppOptionsStoreTest {

	@BeforeClass
	public static void setUp() {
		AppFixture.app();
	}

	@Test
	public void valuesSurviveReopen() {
		AppOptionsStore store = AppOptionsStore.getInstance();
		assertNull(store.getOption(990001));
		store.setOption(990001, "C:\\ffmpeg's \"bin\"");
		store.setOption(990002, true);
		// Both increments must add up from an empty start: 0 + 2 + 3 = 5, read back as the string
		// 5.
		store.incrementIntOption(990003, 2);
		store.incrementIntOption(990003, 3);

		DbTools.close();

		assertEquals("C:\\ffmpeg's \"bin\"", store.getOption(990001));
		assertTrue(store.getOptionBool(990002));
		assertEquals("5", store.getOption(990003));
	}
}
