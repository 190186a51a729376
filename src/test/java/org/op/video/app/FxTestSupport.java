package org.op.video.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/** FX toolkit, main window, scripted dialog clicks and the web stand-in for tests. */
public class FxTestSupport {

	/** The app with its main window showing; starts the FX toolkit once. */
	public static synchronized VideoApp mainWindow() throws Exception {
		VideoApp app = AppFixture.app();
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
		if (app.getMainWindow() == null) {
			onFx(() -> app.showMainWindow(new Stage()));
		}
		return app;
	}

	/** First failure of a script step, thrown by the next onFx. */
	private static volatile Throwable stepFailure;

	/** Runs the call on the FX thread and waits for its result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		T result = task.get(90, TimeUnit.SECONDS);
		Throwable t = stepFailure;
		stepFailure = null;
		if (t != null) {
			throw new AssertionError(t);
		}
		return result;
	}

	public static void runFx(Runnable r) throws Exception {
		onFx(() -> { r.run(); return null; });
	}

	/** A step of a script: what to do with the node of an fx:id once it is ready. */
	public static final class Step {
		final String id;
		final Consumer<Node> action;
		Predicate<Node> ready = n -> true;

		Step(String id, Consumer<Node> action) {
			this.id = id;
			this.action = action;
		}

		public Step when(Predicate<Node> ready) {
			this.ready = ready;
			return this;
		}
	}

	/** Fires the button or hyperlink. */
	public static Step click(String id) {
		return new Step(id, n -> ((ButtonBase) n).fire());
	}

	public static Step with(String id, Consumer<Node> action) {
		return new Step(id, action);
	}

	/** Types the texts into the input dialog's fields, by field label, and confirms. */
	public static Step fill(Map<String, String> texts) {
		return new Step("fxGrid", n -> {
			GridPane grid = (GridPane) n;
			for (Node c : grid.getChildren()) {
				if (c instanceof Label && texts.containsKey(((Label) c).getText())) {
					for (Node f : grid.getChildren()) {
						if (f instanceof TextInputControl && GridPane.getRowIndex(f).equals(GridPane.getRowIndex(c))) {
							((TextInputControl) f).setText(texts.get(((Label) c).getText()));
						}
					}
				}
			}
		});
	}

	/**
	 * Runs the steps in order on the FX thread, each once the topmost showing window with a node
	 * of its fx:id is there. Call before the dialog is opened. The result turns true after the
	 * last step.
	 */
	public static AtomicBoolean script(Step... steps) {
		AtomicBoolean done = new AtomicBoolean();
		Platform.runLater(() -> poll(steps, 0, done));
		return done;
	}

	private static void poll(Step[] steps, int i, AtomicBoolean done) {
		if (i >= steps.length) {
			done.set(true);
			return;
		}
		Node found = find(steps[i].id);
		Node node = found != null && steps[i].ready.test(found) ? found : null;
		// the next poll is timed first: the action may block in a nested dialog, which may not be
		// opened from an animation's handler
		PauseTransition pause = new PauseTransition(Duration.millis(150));
		pause.setOnFinished(e -> poll(steps, node == null ? i : i + 1, done));
		pause.play();
		if (node != null) {
			Platform.runLater(() -> {
				try {
					steps[i].action.accept(node);
				} catch (Throwable t) {
					stepFailure = t;
				}
			});
		}
	}

	/** The node of the fx:id in the topmost showing window, null if none. */
	public static Node find(String id) {
		List<Window> windows = Window.getWindows();
		for (int w = windows.size() - 1; w >= 0; w--) {
			Window win = windows.get(w);
			Node n = win.isShowing() && win.getScene() != null ? win.getScene().lookup("#" + id) : null;
			if (n != null && !n.isDisabled()) return n;
		}
		return null;
	}

	/** Starts stubs/WebStandIn.java on the port of the app's URLs, keeping its data in dir. */
	public static Process standIn(File dir) throws Exception {
		int port = new URL(AppFixture.app().getString("urlhomepage")).getPort();
		Process p = new ProcessBuilder(javaBin(), "stubs/WebStandIn.java", String.valueOf(port), dir.getPath())
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (line == null || !line.contains("listening")) {
			p.destroy();
			throw new IllegalStateException("stand-in did not start: " + line);
		}
		return p;
	}

	public static String javaBin() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/** Waits up to a minute for the condition. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		return condition.call();
	}
}
