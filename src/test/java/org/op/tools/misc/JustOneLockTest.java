/*
 * Checks JustOneLock across callers. The first holder in this JVM gets false. A second object for
 * the same name gets true. A child JVM running main also sees the lock as held.
 */
package org.op.tools.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class JustOneLockTest {

	/** Second JVM: prints whether the lock of args[0] is held by someone else. */
	public static void main(String[] args) {
		System.out.print(new JustOneLock(args[0]).isAppActive());
	}

	@Test
	public void secondHolderIsRefused() throws Exception {
		// nanoTime keeps the lock name fresh for each run.
		String name = "LockTest" + System.nanoTime();
		assertFalse(new JustOneLock(name).isAppActive());
		assertTrue(new JustOneLock(name).isAppActive());

		// The child gets the same user.home and class path, so its JustOneLock runs under the same
		// home directory and classes as this JVM.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				JustOneLockTest.class.getName(), name).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(0, p.waitFor());
		assertEquals("true", out);
	}
}
