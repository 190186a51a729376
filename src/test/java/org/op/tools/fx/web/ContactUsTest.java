/*
 * Drives the contact dialog end to end. A script fills and confirms the input form on the FX
 * thread while the dialog runs. A local web server process, started from stubs/WebStandIn.java on
 * the homepage URL's port, receives the post and writes it under the temporary folder. The test
 * then reads that file and the stored option to check what was sent and what was remembered.
 */
package org.op.tools.fx.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.op.video.app.FxTestSupport.click;
import static org.op.video.app.FxTestSupport.fill;
import static org.op.video.app.FxTestSupport.runFx;
import static org.op.video.app.FxTestSupport.script;
import static org.op.video.app.FxTestSupport.with;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.app.FxTestSupport;
import org.op.video.app.VideoApp;

public class ContactUsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Process standIn;
	private static VideoApp app;

	@BeforeClass
	public static void setUp() throws Exception {
		app = FxTestSupport.mainWindow();
		// The server process is started once per class and destroyed in tearDown. Its data
		// directory is the class rule's folder, where posts/contact-1.txt appears.
		standIn = FxTestSupport.standIn(tmp.getRoot());
	}

	@AfterClass
	public static void tearDown() {
		standIn.destroy();
	}

	/** An invalid e-mail is refused; the corrected form is posted with the log and remembered. */
	@Test
	public void testContactFormPosted() throws Exception {
		Map<String, String> texts = new HashMap<>();
		texts.put(JavaApplication.getLabel("cmsgname"), "Ann");
		texts.put(JavaApplication.getLabel("cmsgmail"), "not-an-address");
		texts.put(JavaApplication.getLabel("cmsgsubj"), "Hello");
		texts.put(JavaApplication.getLabel("cmsgmsg"), "Data: works");
		Map<String, String> fixed = new HashMap<>(texts);
		fixed.put(JavaApplication.getLabel("cmsgmail"), "ann@example.org");
		// The script must be queued before contact() opens the dialog. Its steps: submit the bad
		// address, wait for the error text, dismiss it, refill every field with the fixed address,
		// submit, and dismiss the message once it starts with the sent label.
		script(fill(texts), click("fxBtnOk"), with("fxLblMessage", n -> assertEquals(JavaApplication.getLabel("cmsgerrm"), ((Label) n).getText()))
				.when(n -> !((Label) n).getText().isEmpty()), click("fxBtnOk"), fill(fixed), click("fxBtnOk"),
				click("fxBtnOk").when(n -> ((Label) n.getScene().lookup("#fxLblMessage")).getText().startsWith(JavaApplication.getLabel("cmsgsentm1"))));
		runFx(() -> new ContactUs().contact(app.getMainStage()));
		String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "posts/contact-1.txt").toPath()), "UTF-8");
		assertTrue(text, text.contains("name: Ann") && text.contains("email: ann@example.org") && text.contains("subject: Hello"));
		// The typed message "Data: works" must arrive as "D_TA: works", alongside the app log and
		// a check line.
		assertTrue(text, text.contains("msg: D_TA: works") && text.contains("APPLOG:") && text.contains("check: "));
		// Option 70 keeps the address that was sent.
		assertEquals("ann@example.org", AppOptionsStore.getInstance().getOption(70));
	}
}
