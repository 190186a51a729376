/*
 * Checks ProcessTools on child processes started through it, using the cat and sleep commands. It
 * covers an orderly stop that closes stdin, a kill after the timeout, and a forced stop of the
 * children it started.
 */
package org.op.tools.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessToolsTest {

	private static Process start(String... cmd) throws Exception {
		Process p = ProcessTools.start(new ProcessBuilder(cmd));
		assertTrue(p.isAlive());
		return p;
	}

	@Test
	public void terminateSafelyEndsChildByClosingStdin() throws Exception {
		Process p = start("cat");
		long t = System.currentTimeMillis();
		ProcessTools.terminateSafely(p.getInputStream(), p.getOutputStream(), p.getErrorStream(), p, 10000);
		assertFalse(p.isAlive());
		assertEquals(0, p.exitValue());
		// cat exits with 0 once its stdin closes, well before the 10 s timeout.
		assertTrue(System.currentTimeMillis() - t < 5000);
	}

	@Test
	public void terminateSafelyKillsChildAfterTimeout() throws Exception {
		Process p = start("sleep", "60");
		// sleep does not read stdin, so only the kill after 300 ms can end it.
		ProcessTools.terminateSafely(p.getInputStream(), p.getOutputStream(), p.getErrorStream(), p, 300);
		assertTrue(p.waitFor(5, TimeUnit.SECONDS));
		// null-safe, as for executors that never started a process
		ProcessTools.terminateSafely(null, null, null, null, 300);
	}

	@Test
	public void terminateForciblyKillsTrackedChildren() throws Exception {
		Process p1 = start("sleep", "60");
		Process p2 = start("cat");
		// terminateForcibly gets no streams or process handles, yet both children started in this
		// test must end within 5 s.
		ProcessTools.terminateForcibly();
		assertTrue(p1.waitFor(5, TimeUnit.SECONDS));
		assertTrue(p2.waitFor(5, TimeUnit.SECONDS));
	}
}
