/*
 * Checks, on a machine with PoCL installed, that LwjglClProcessor lists a device whose name starts
 * with pthread-. It also checks that the user-disable flag switches OpenCL off, notifies the
 * registered observer once and is switched back afterwards. Both preconditions are assumptions, so
 * the test is skipped where PoCL or a usable device is missing.
 */
package org.op.ocl.lwjgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.observers.Delegs;

public class LwjglClProcessorTest {

	@BeforeClass
	public static void loadOpenCv() {
		CvLib.loadLibrary();
	}

	/** PoCL's CPU device is listed; OpenCL is enabled until the user disables it, which notifies the observers. */
	@Test
	public void listsPoclDeviceAndUserCanDisable() throws Exception {
		Assume.assumeTrue("PoCL not installed", new File("/etc/OpenCL/vendors/pocl.icd").exists());
		ILwjglClProcessor processor = LwjglClProcessor.getInstance();
		Assume.assumeTrue("no LWJGL natives or OpenCL device", processor.isOclCapable(""));

		assertTrue(processor.getDeviceNames().toString(), processor.getDeviceNames().stream().anyMatch(n -> n.startsWith("pthread-")));
		assertTrue(processor.isOpenClEnabled());

		AtomicInteger fired = new AtomicInteger();
		Delegs.VoidObserver observer = fired::incrementAndGet;
		processor.getObserversOpenClUserDisabled().add(observer);
		try {
			processor.setUserDisabled(true);
			// Exactly one notification is expected for the switch to disabled.
			assertEquals(1, fired.get());
			assertTrue(processor.isUserDisabled());
			assertFalse(processor.isOpenClEnabled());
		} finally {
			// Resetting in finally leaves the shared singleton enabled for later tests even when
			// an assertion fails. The observer is removed only after the reset.
			processor.setUserDisabled(false);
			processor.getObserversOpenClUserDisabled().remove(observer);
		}
		// The count is still one although the observer was registered during the reset, so
		// switching back to enabled must not notify it.
		assertEquals(1, fired.get());
		assertTrue(processor.isOpenClEnabled());
	}
}
