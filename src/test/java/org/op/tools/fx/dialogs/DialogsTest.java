/*
 * Tests pseudo-modal dialogs on the main window's overlay, the feedback dialog and the downloader
 * dialog. A process is started over the class's temporary folder: feedback posts are read back
 * from posts/ there, and the downloaded file is written under files/ffmpeg/ and fetched below the
 * ffmpeg download URL. Dialog tests queue a script of FxTestSupport steps before opening the
 * dialog on the FX thread, and the steps click through it while that call waits.
 */
package org.op.tools.fx.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.op.video.app.FxTestSupport.click;
import static org.op.video.app.FxTestSupport.fill;
import static org.op.video.app.FxTestSupport.onFx;
import static org.op.video.app.FxTestSupport.runFx;
import static org.op.video.app.FxTestSupport.script;
import static org.op.video.app.FxTestSupport.with;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.app.FxTestSupport;
import org.op.video.app.VideoApp;

public class DialogsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Process standIn;
	private static VideoApp app;

	@BeforeClass
	public static void setUp() throws Exception {
		app = FxTestSupport.mainWindow();
		standIn = FxTestSupport.standIn(tmp.getRoot());
	}

	@AfterClass
	public static void tearDown() {
		standIn.destroy();
	}

	/**
	 * A minimal dialog whose isPreventCloseApp answers false and whose init does nothing, so the
	 * tests see only the stacking done by show and close.
	 */
	private static PseudoModalDialog pseudo() {
		return new PseudoModalDialog() {
			@Override public boolean isPreventCloseApp() { return false; }
			@Override protected void init() { }
		};
	}

	/** Pseudo-modal dialogs stack on the overlay: only the newest is active, closing brings the older back. */
	@Test
	public void testPseudoModalDialogsOverMainWindow() throws Exception {
		Pane overlay = app.getOverlayPane();
		// The overlay's first child is the holder that the dialog panes are added to.
		Pane holder = (Pane) overlay.getChildren().get(0);
		PseudoModalDialog first = pseudo();
		PseudoModalDialog second = pseudo();
		Label content1 = new Label("first");
		runFx(() -> first.show(new FxRootControl(new VBox(content1), null), "One", true));
		assertTrue(holder.getChildren().contains(first.pane));
		// The overlay must be the second child of its parent, which JavaFX draws over the first.
		assertSame(overlay, overlay.getParent().getChildrenUnmodifiable().get(1));
		// The overlay fades in, so its opacity is polled until it reaches 1.
		assertTrue(FxTestSupport.waitFor(() -> overlay.getOpacity() == 1.0));

		runFx(() -> second.show(new FxRootControl(new VBox(new Label("second")), null), "Two", false));
		// Showing a second dialog disables the first and takes its content root out of its pane.
		// Closing the second must put both back.
		assertTrue(first.pane.isDisabled());
		assertFalse(first.pane.getChildren().contains(first.control.root));

		runFx(() -> second.close());
		assertFalse(holder.getChildren().contains(second.pane));
		assertFalse(first.pane.isDisabled());
		assertTrue(first.pane.getChildren().contains(first.control.root));

		runFx(() -> first.close());
		// Closing the last dialog empties the holder and sets the overlay's opacity to 0.
		assertEquals(0, holder.getChildren().size());
		assertEquals(0.0, overlay.getOpacity(), 0);
	}

	/** Feedback is refused without a message, then posted to the feedback URL. */
	@Test
	public void testFeedbackPosted() throws Exception {
		String msg = JavaApplication.getLabel("fbmsg");
		Map<String, String> texts = new HashMap<>();
		texts.put(JavaApplication.getLabel("fbmail"), "me@example.org");
		// The script presses OK with only the e-mail filled, expects the fberrm message and
		// dismisses it. It then fills in the message and presses OK, and finally dismisses the
		// confirmation once it reads fbsentm.
		script(fill(texts), click("fxBtnOk"), with("fxLblMessage", n -> assertEquals(JavaApplication.getLabel("fberrm"), ((Label) n).getText()))
				.when(n -> !((Label) n).getText().isEmpty()), click("fxBtnOk"), fill(java.util.Collections.singletonMap(msg, "Nice")),
				click("fxBtnOk"), click("fxBtnOk").when(n -> ((Label) n.getScene().lookup("#fxLblMessage")).getText()
						.equals(JavaApplication.getLabel("fbsentm"))));
		runFx(() -> FeedbackDialog.feedback(app.getMainStage()));
		File post = new File(tmp.getRoot(), "posts/feedback-1.txt");
		// The first feedback post must be at posts/feedback-1.txt and carry the message, the
		// e-mail and the app's full version info.
		assertTrue(post.isFile());
		String text = new String(Files.readAllBytes(post.toPath()), "UTF-8");
		assertTrue(text, text.contains("msg: Nice") && text.contains("email: me@example.org") && text.contains(app.getFullVersionInfo()));
	}

	/**
	 * Queues one OK click per label key, each waiting until the message label starts with that
	 * label's text. It then opens the downloader modally and returns whether the download
	 * succeeded.
	 */
	private static boolean download(String url, File dest, String md5, int size, String... steps) throws Exception {
		FxTestSupport.Step[] s = new FxTestSupport.Step[steps.length];
		for (int i = 0; i < steps.length; i++) {
			String label = JavaApplication.getLabel(steps[i]);
			// label is a new variable on each pass, so each step keeps its own text.
			s[i] = click("fxBtnOk").when(n -> ((Label) n.getScene().lookup("#fxLblMessage")).getText().startsWith(label));
		}
		script(s);
		return onFx(() -> {
			FxRootControl c = FxTools.load(DownloaderDialog.FXML);
			DownloaderDialog d = (DownloaderDialog) c.controller;
			d.setData(url, dest.getPath(), md5, size);
			d.showModal(c, app.getMainStage(), "dl", StageStyle.UTILITY);
			return d.isSuccess();
		});
	}

	/** The downloader fetches a served file with its MD5 checked, and refuses a wrong MD5. */
	@Test
	public void testDownloaderFetchesFromStandIn() throws Exception {
		byte[] data = new byte[300000];
		// The fixed seed gives the same 300000 bytes on every run.
		new java.util.Random(1).nextBytes(data);
		File served = new File(tmp.getRoot(), "files/ffmpeg/linux/tool.bin");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), data);
		StringBuilder md5 = new StringBuilder();
		// Lower-case hex of the MD5, two digits per byte, 32 characters in all.
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) md5.append(String.format("%02x", b));
		// The file written under files/ffmpeg/ is expected to be served at the ffmpeg download URL
		// plus linux/tool.bin.
		String url = app.getString("urldownloadffmpeg") + "linux/tool.bin";

		File dest = new File(tmp.getRoot(), "got.bin");
		assertTrue(download(url, dest, md5.toString(), data.length, "cdlsuccessm1"));
		assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(dest.toPath())));

		File bad = new File(tmp.getRoot(), "bad.bin");
		// With the checksum given here, the download must fail with the cdlerr1 message, leave no
		// file at the destination and remove the progress bar.
		assertFalse(download(url, bad, "00000000000000000000000000000000", data.length, "cdlerr1"));
		assertFalse(bad.exists());
		assertNull(FxTestSupport.find("fxProgressBar"));
	}
}
