/*
 * Exercises the video app as a whole. Exports run both through a child JVM started on the
 * program's main class and through the application object. Dialogs are driven by FxTestSupport
 * scripts that click and fill controls on the FX thread while the call under test blocks. The
 * class setup shows the main window once and writes a short test video into the class's temporary
 * folder, which the export tests reuse.
 */
package org.op.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.op.video.app.FxTestSupport.click;
import static org.op.video.app.FxTestSupport.fill;
import static org.op.video.app.FxTestSupport.onFx;
import static org.op.video.app.FxTestSupport.runFx;
import static org.op.video.app.FxTestSupport.script;
import static org.op.video.app.FxTestSupport.with;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.stage.WindowEvent;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.misc.JustOneLock;

public class VideoAppTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static VideoApp app;
	private static File video;

	@BeforeClass
	public static void setUp() throws Exception {
		app = FxTestSupport.mainWindow();
		video = org.op.video.job.TestMedia.video(tmp.getRoot(), "in.mp4", 2, false);
	}

	private static Process start(String... args) throws Exception {
		// The child runs with this JVM's home directory, native library path and class path.
		List<String> cmd = new ArrayList<>(Arrays.asList(FxTestSupport.javaBin(), "-Duser.home=" + System.getProperty("user.home"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
				VideoAppMain.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so output() collects the whole log in one
		// read and the child does not stall on a second, unread pipe.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	private static String output(Process p) throws Exception {
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static int width(File f) throws Exception {
		// ffprobe prints just the width of the video stream, which is parsed as an int.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=width", "-of", "csv=p=0",
				f.getPath()).start();
		return Integer.parseInt(output(p).trim());
	}

	/** FILE --out DIR --settings XML exports with the settings; failures and a second instance end non-zero. */
	@Test
	public void testCommandLineExportsAndSecondInstanceIsRefused() throws Exception {
		File out = tmp.newFolder("out");
		File xml = new File(tmp.getRoot(), "job.xml");
		Files.write(xml.toPath(), "<job><output><format>MOV (MJPEG)</format><width>160</width><height>120</height><fps>25</fps></output></job>"
				.getBytes(StandardCharsets.UTF_8));
		// The settings file fixes the format and a 160x120 size, so the written in.mov must be 160
		// pixels wide. If the exit code is not 0, the log becomes the failure message.
		Process p = start(video.getPath(), "--out", out.getPath(), "--settings", xml.getPath());
		String log = output(p);
		assertEquals(log, 0, p.waitFor());
		assertEquals(160, width(new File(out, "in.mov")));

		// This run must come before the lock is taken below, so its exit code 1 comes from the
		// missing file and not from the lock.
		p = start(new File(tmp.getRoot(), "missing.mp4").getPath());
		output(p);
		assertEquals(1, p.waitFor());

		// Takes the application's single-instance lock in this JVM, where the first holder gets
		// false. The next child must then report the app as already running and exit with 1.
		assertFalse(new JustOneLock(app.getAppName()).isAppActive());
		p = start(video.getPath());
		assertTrue(output(p).contains(app.getAppName() + " " + JavaApplication.getLabel("cerrrunning")));
		assertEquals(1, p.waitFor());
	}

	/** Two enabled sections export as one file each when asked to, else as one file of both. */
	@Test
	public void testExportSectionsIndividually() throws Exception {
		for (boolean individually : new boolean[] { true, false }) {
			File out = tmp.newFolder("sections" + individually);
			// Section bounds are frame numbers with the end included. The first section, 0..10,
			// has 11 frames, and both sections together have 11 + 16 = 27, the counts asserted
			// below.
			org.op.video.job.Job job = app.importJob(video.getPath(), "<job><output><format>MOV (MJPEG)</format><sectionsindiv>" + individually
					+ "</sectionsindiv></output><sections><section><start>0</start><end>10</end><enabled>true</enabled></section>"
					+ "<section><start>30</start><end>45</end><enabled>true</enabled></section></sections></job>");
			assertTrue(app.exportJob(job, out.getPath(), p -> { }));
			String csect = JavaApplication.getLabel("csect");
			List<String> written = new ArrayList<>(job.getOutputSettings().getWrittenOutputFiles().values());
			// Sorted so the comparison does not depend on the map's order.
			Collections.sort(written);
			List<String> expected = individually ? Arrays.asList(new File(out, "in " + csect + "_1.mov").getPath(), new File(out, "in " + csect + "_2.mov").getPath())
					: Collections.singletonList(new File(out, "in.mov").getPath());
			assertEquals(expected, written);
			assertEquals(individually ? "11" : "27", org.op.video.job.TestMedia.probe(new File(written.get(0)), "v:0", "stream=nb_read_frames"));
		}
	}

	/** A file added to the main window's list is exported beside it; a refused one shows an error. */
	@Test
	public void testMainWindowExportsBesideTheFile() throws Exception {
		File folder = tmp.newFolder("gui");
		File in = new File(folder, "clip.mp4");
		Files.copy(video.toPath(), in.toPath());
		// addFile runs on the FX thread and returns an entry whose success stays null until the
		// job has a result, so the test polls for it.
		MainWindow.JobEntry entry = onFx(() -> app.getMainWindow().addFile(in.getPath()));
		assertTrue(FxTestSupport.waitFor(() -> entry.success != null));
		assertTrue(entry.success);
		String done = onFx(() -> entry.status.get());
		// The status reads the done label, one separator character, then the written path, so the
		// path starts one past the label.
		File written = new File(done.substring(JavaApplication.getLabel("jobdone").length() + 1));
		assertEquals(folder, written.getParentFile());
		assertEquals(320, width(written));

		File broken = new File(folder, "old.mp2");
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		// The script is queued before addFile so it can dismiss the error dialog for the
		// unsupported mp2 file. shown turns true after that click.
		AtomicBoolean shown = script(click("fxBtnOk").when(n -> ((Label) n.getScene().lookup("#fxLblMessage")).getText()
				.contains(JavaApplication.getLabel("mp2notsup"))));
		MainWindow.JobEntry failed = onFx(() -> app.getMainWindow().addFile(broken.getPath()));
		assertTrue(FxTestSupport.waitFor(shown::get));
		assertFalse(failed.success);
	}

	/** Closing asks only while a pseudo-modal dialog blocks it; OK closes, Cancel keeps the window. */
	@Test
	public void testCloseGuardAsksWhilePseudoModalDialogBlocksClosing() throws Exception {
		WindowEvent[] event = new WindowEvent[1];
		Runnable close = () -> {
			// Calling the close handler directly with a fresh event lets the test read whether the
			// event was consumed, that is, whether the window stays open.
			event[0] = new WindowEvent(app.getMainStage(), WindowEvent.WINDOW_CLOSE_REQUEST);
			app.getMainStage().getOnCloseRequest().handle(event[0]);
		};
		runFx(close);
		assertFalse(event[0].isConsumed());

		// A dialog that asks to block closing the app and builds no content of its own.
		PseudoModalDialog dialog = new PseudoModalDialog() {
			@Override public boolean isPreventCloseApp() { return true; }
			@Override protected void init() { }
		};
		runFx(() -> dialog.show(new FxRootControl(new javafx.scene.layout.VBox(new Label("busy")), null), "Task", true));
		assertTrue(app.isPreventClose);
		// Each script is queued before the close request, since the handler returns only after its
		// question is answered. Cancel must consume the event and OK must not.
		script(with("fxLblMessage", n -> assertEquals(JavaApplication.getLabel("quitnowsure"), ((Label) n).getText()))
				.when(n -> !((Label) n).getText().isEmpty()), click("fxBtnCancel"));
		runFx(close);
		assertTrue(event[0].isConsumed());
		script(click("fxBtnOk"));
		runFx(close);
		assertFalse(event[0].isConsumed());

		// Closing the pseudo-modal dialog must clear the close guard again.
		runFx(() -> ((javafx.scene.control.Button) FxTestSupport.find("btnClosePseudo")).fire());
		assertFalse(app.isPreventClose);
	}

	/** The tutorial shows its slides once per version; Next on the last slide closes it. */
	@Test
	public void testTutorialShownOncePerVersion() throws Exception {
		// Option 72 is set to a value other than the app version, so showTutorial(false) shows the
		// tutorial.
		AppOptionsStore.getInstance().setOption(72, "0.9");
		// After two Next clicks the button carries the exit style, so the third slide is the last,
		// and one more Next closes the tutorial.
		script(with("fxLblHeader", n -> assertEquals(JavaApplication.getLabel("tutheader") + " " + app.getAppName(), ((Label) n).getText()))
				.when(n -> !((Label) n).getText().isEmpty()), click("fxBtnNext"), click("fxBtnNext"),
				with("fxBtnNext", n -> assertTrue(n.getStyleClass().contains("tutbtnexit"))), click("fxBtnNext"));
		runFx(() -> app.showTutorial(false));
		assertEquals(app.getAppVersion(), AppOptionsStore.getInstance().getOption(72));
		runFx(() -> app.showTutorial(false));
		// With option 72 now equal to the app version, the second call opens no tutorial window.
		assertNull(FxTestSupport.find("fxLblHeader"));
	}

	/** Both About dialogs (Help > About, Help > Licences) show the trial state and open their links; a typed key is refused. */
	@Test
	public void testAboutDialogsLinksAndRefusedKey() throws Exception {
		String trial = JavaApplication.getLabel("licstate") + " " + JavaApplication.getLabel("lictrial");
		// Steps: open the manual, open the licence dialog from the link that shows the trial
		// state, type a key that is refused, dismiss the error, and close the About window.
		script(click("fxHypManual"), click("fxHypLicense").when(n -> ((Hyperlink) n).getText().equals(trial)), fill(Collections.singletonMap(JavaApplication.getLabel("lickey"), "ABCDEF-ABCDEF-ABCDEF-ABCDEF")),
				click("fxBtnOk"), with("fxLblMessage", n -> assertEquals(JavaApplication.getLabel("lickeybad"), ((Label) n).getText()))
						.when(n -> !((Label) n).getText().isEmpty()), click("fxBtnOk"),
				with("fxLblVersion", n -> n.getScene().getWindow().hide()));
		runFx(() -> app.showAbout(true));
		assertEquals(0, app.getLicenseLevel());
		assertNull(AppOptionsStore.getInstance().getOption(BasicLicenseManager.APPOPT_LICENSEKEY));
		String log = app.getLogger().getFullMessage();
		// The manual's path is the text after the last logged file URL, up to the first white
		// space, and the file must begin with the PDF signature.
		String pdf = log.substring(log.lastIndexOf("Open in browser: file:") + "Open in browser: file:".length()).split("\\s")[0];
		assertTrue(new String(Files.readAllBytes(new File(pdf).toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		script(with("fxWebThis", n -> assertTrue(n.isVisible())), click("fxHypHomepage").when(n -> ((Hyperlink) n).getText().length() > 0),
				with("fxHypLicense", n -> assertEquals(trial, ((Hyperlink) n).getText())).when(n -> ((Hyperlink) n).getText().equals(trial)),
				with("fxLblVersion", n -> n.getScene().getWindow().hide()));
		// Opens the second About variant through the Licences item of the main menu bar, found by
		// its label.
		runFx(() -> ((MenuBar) app.getMainStage().getScene().lookup(".menu-bar")).getMenus().stream().flatMap(m -> m.getItems().stream())
				.filter(i -> JavaApplication.getLabel("menulicences").equals(i.getText())).findFirst().get().fire());
		// Opening the homepage link must write its URL as the last log line.
		assertTrue(app.getLogger().getFullMessage().endsWith("Open in browser: " + app.getString("urlhomepage") + "\n"));
		assertNotNull(FxTools.class.getResource("/org/op/video/app/eula.pdf"));
	}
}
