/*
 * Drives the application's JavaFX dialogs end to end. Each test first queues a script of
 * FxTestSupport steps that wait for named nodes, check them and click buttons, then opens the
 * dialog on the FX thread, where the call returns only once the script has closed it. The tests
 * cover the answer of each alert kind, dragging, a bordered image copy, font loading and the
 * exception report. The report's posted text is read back from the class's temporary folder, over
 * which setUp starts a process that tearDown destroys.
 */
package org.op.tools.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.op.video.app.FxTestSupport.click;
import static org.op.video.app.FxTestSupport.fill;
import static org.op.video.app.FxTestSupport.onFx;
import static org.op.video.app.FxTestSupport.script;
import static org.op.video.app.FxTestSupport.with;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.video.app.FxTestSupport;

public class FxDialogsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Process started over the temporary folder. The report test finds its posts under posts/
	 * there.
	 */
	private static Process standIn;

	@BeforeClass
	public static void setUp() throws Exception {
		FxTestSupport.mainWindow();
		standIn = FxTestSupport.standIn(tmp.getRoot());
	}

	@AfterClass
	public static void tearDown() {
		standIn.destroy();
	}

	/**
	 * The step waits until the dialog's image view has an image. It then checks that the image is
	 * the given icon constant and that the message label shows the given text.
	 */
	private static FxTestSupport.Step expect(String message, Object icon) {
		return with("fxImg", n -> {
			assertSame(icon, ((ImageView) n).getImage());
			assertEquals(message, ((Label) n.getScene().lookup("#fxLblMessage")).getText());
		}).when(n -> ((ImageView) n).getImage() != null);
	}

	/** Each kind shows its text and icon, and reports the button pressed. */
	@Test
	public void testEachKindAnswers() throws Exception {
		script(expect("i", AlertDialog.IMG_INFO), click("fxBtnOk"));
		onFx(() -> { FxDialogs.info(null, "t", "i"); return null; });
		script(expect("w", AlertDialog.IMG_WARN), click("fxBtnOk"));
		onFx(() -> { FxDialogs.warn(null, "t", "w"); return null; });
		script(expect("e", AlertDialog.IMG_ERROR), click("fxBtnOk"));
		onFx(() -> { FxDialogs.error(null, "t", "e"); return null; });

		AtomicBoolean second = new AtomicBoolean();
		// The second button reuses the cancel button with a new label. The step waits until that
		// button reads More, and clicking it must run the callback.
		script(click("fxBtnCancel").when(n -> ((Button) n).getText().equals("More")));
		onFx(() -> { FxDialogs.infoSecondButton(null, "t", "x", "More", () -> second.set(true)); return null; });
		// The flag is polled through waitFor rather than read once.
		assertTrue(FxTestSupport.waitFor(second::get));

		script(expect("q", AlertDialog.IMG_ASK), click("fxBtnOk"));
		// OK on a yes/no dialog answers 1, and Cancel answers RESPONSE_CANCEL.
		assertEquals(1, (int) onFx(() -> FxDialogs.yesNo(null, "t", "q")));
		script(click("fxBtnCancel"));
		assertEquals(AlertDialog.RESPONSE_CANCEL, (int) onFx(() -> FxDialogs.yesNo(null, "t", "q")));
		// The step waits until the button box holds fewer than four children, then expects exactly
		// three, which the yes/no/cancel dialog needs.
		script(with("fxHboxBtn", n -> assertEquals(3, ((HBox) n).getChildren().size())).when(n -> ((HBox) n).getChildren().size() < 4),
				click("fxBtnNo"));
		assertEquals(AlertDialog.RESPONSE_NO, (int) onFx(() -> FxDialogs.yesNoCancel(null, "t", "q")));
		script(click("fxBtnYes"));
		assertEquals(AlertDialog.RESPONSE_YES, (int) onFx(() -> FxDialogs.yesNoCancel(null, "t", "q")));

		// fill types Ann into the field labelled Name. OK returns that text, while Cancel returns
		// null even though text was typed.
		script(fill(Collections.singletonMap("Name", "Ann")), click("fxBtnOk"));
		assertEquals("Ann", onFx(() -> FxDialogs.input(null, "t", "Name")));
		script(fill(Collections.singletonMap("Name", "Ann")), click("fxBtnCancel"));
		assertNull(onFx(() -> FxDialogs.input(null, "t", "Name")));
	}

	/** Dragging a draggable dialog moves the dialog, not the window that owns it. */
	@Test
	public void testDraggableDialogMovesItself() throws Exception {
		// The owner window's x is recorded so the test can show that the drag leaves it in place.
		double mainX = onFx(() -> FxTestSupport.mainWindow().getMainStage().getX());
		double[] moved = new double[2];
		script(with("fxLblMessage", n -> {
			javafx.stage.Window w = n.getScene().getWindow();
			moved[0] = w.getX();
			javafx.scene.Node root = n.getScene().getRoot();
			// Press at 500 and drag to 540 moves the pointer 40 pixels right, so the dialog's x
			// must grow by 40 within half a pixel.
			root.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 500, 300));
			root.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 540, 310));
			moved[1] = w.getX();
		}), click("fxBtnOk"));
		onFx(() -> {
			// showModal is given true as its last argument, and the test expects that setting to
			// make the dialog follow drags.
			FxRootControl c = FxTools.load(AlertDialog.FXML);
			((AlertDialog) c.controller).setData(AlertDialog.TYPE_INFO, "drag");
			((AlertDialog) c.controller).showModal(c, null, "t", StageStyle.UTILITY, true);
			return null;
		});
		assertEquals(moved[0] + 40, moved[1], 0.5);
		assertEquals(mainX, onFx(() -> FxTestSupport.mainWindow().getMainStage().getX()), 0);
	}

	private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
		// The scene position stays at 0,0 and only the screen position carries x and y. The event
		// has the primary button held and a click count of 1.
		return new MouseEvent(type, 0, 0, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
	}

	/** The image lands at the left and top border, the rest stays transparent. */
	@Test
	public void testCopyMakeBorderPlacesImageAtLeft() throws Exception {
		Image img = onFx(() -> {
			WritableImage red = new WritableImage(2, 2);
			// i % 2 and i / 2 walk the four pixels (0,0), (1,0), (0,1) and (1,1).
			for (int i = 0; i < 4; i++) red.getPixelWriter().setColor(i % 2, i / 2, Color.RED);
			// The checks show red at (1,1) and (2,2) but transparency at (0,1) and (3,1), so the
			// 2×2 image sits one pixel in from the left and the top.
			return FxTools.copyMakeBorder(red, 6, 4, 1, 1, 1, 3);
		});
		assertEquals(Color.RED, img.getPixelReader().getColor(1, 1));
		assertEquals(Color.RED, img.getPixelReader().getColor(2, 2));
		assertEquals(0.0, img.getPixelReader().getColor(3, 1).getOpacity(), 0);
		assertEquals(0.0, img.getPixelReader().getColor(0, 1).getOpacity(), 0);
	}

	/** A font list taken before loading fills once the worker has loaded the fonts. */
	@Test
	public void testFontListTakenEarlyFills() throws Exception {
		// The list is taken before loading starts and must be the same list that later fills. It
		// is read on the FX thread while polling.
		javafx.collections.ObservableList<String> fonts = FxFontTools.getFonts();
		FxFontTools.beginLoadFonts();
		assertTrue(FxTestSupport.waitFor(() -> onFx(() -> !fonts.isEmpty())));
	}

	/** The exception dialog shows the trace and posts it as an error report. */
	@Test
	public void testExceptionReportIsPosted() throws Exception {
		// The report button is clicked only after the trace area has text, and that text must
		// include the exception message.
		script(with("fxTxtErr", n -> assertTrue(((TextArea) n).getText().contains("Data: x"))).when(n -> !((TextArea) n).getText().isEmpty()),
				click("fxBtnResport"));
		onFx(() -> { FxDialogs.exception(new IllegalStateException("boom Data: x")); return null; });
		// The first posted error report is expected at posts/error-1.txt in the temporary folder.
		File post = new File(tmp.getRoot(), "posts/error-1.txt");
		assertTrue(FxTestSupport.waitFor(post::isFile));
		String text = new String(Files.readAllBytes(post.toPath()), "UTF-8");
		// The posted text must carry D_TA where the dialog showed Data, so the shown trace and the
		// report differ in that word.
		assertTrue(text, text.contains("IllegalStateException: boom D_TA: x"));
		// Once the report is sent, the error dialog must be gone.
		assertNull(FxTestSupport.find("fxTxtErr"));
	}
}
