/*
 * Builds the main window and runs its jobs. Each file added goes into the observable job list at
 * once, and its import and export are queued on one daemon worker thread, so jobs run one after
 * another in the order added. A JobEntry carries the state of one job in JavaFX properties, which
 * the worker changes only through Platform.runLater. Each JobCell binds its progress bar and label
 * to the entry it shows. Below the menu and list lies a transparent overlay stack for the dialogs.
 */
package org.op.video.app;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.FeedbackDialog;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;

import static org.op.tools.app.JavaApplication.getLabel;

/**
 * The main window: menu, the list of jobs with their progress, and the overlay pane the
 * pseudo-modal dialogs use (its first child holds the dialogs).
 */
public class MainWindow
{
	private final VideoApp app;
	private final Stage stage;
	/**
	 * Starts with one empty child, the holder the dialogs are put into; other code reaches it only
	 * through getOverlayPane().
	 */
	private final StackPane overlayPane = new StackPane(new StackPane());
	private final ObservableList<JobEntry> jobs = FXCollections.observableArrayList();
	/** Jobs are imported and exported one after another. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		// A daemon thread, so queued or running jobs do not keep the program alive once the
		// application exits.
		Thread t = new Thread(r, "jobs");
		t.setDaemon(true);
		return t;
	});

	MainWindow(VideoApp app, Stage stage)
	{
		this.app = app;
		this.stage = stage;
		MenuBar menuBar = new MenuBar(
				menu("menufile", item("menuopen", this::open), new SeparatorMenuItem(), item("menuquit", this::quit)),
				menu("menuhelp", item("menututorial", () -> app.showTutorial(true)), item("menuabout", () -> app.showAbout(true)),
						item("menulicences", () -> app.showAbout(false)),
						item("menucontact", () -> new ContactUs().contact(stage)), item("menufeedback", () -> FeedbackDialog.feedback(stage))));
		ListView<JobEntry> list = new ListView<>(jobs);
		list.setCellFactory(v -> new JobCell());
		// Fully transparent to start, and first in the root stack, so it lies under the menu and
		// the list.
		overlayPane.setOpacity(0.0);
		StackPane root = new StackPane(overlayPane, new BorderPane(list, menuBar, null, null, null));
		FxTools.setStyleSheetsFromApp(root);
		stage.setScene(new Scene(root, 820, 520));
		stage.setTitle(app.getAppName() + " " + app.getAppVersion());
		stage.getIcons().addAll(app.getAppIconsMultiSize());
	}

	private static Menu menu(String label, MenuItem... items)
	{
		return new Menu(getLabel(label), null, items);
	}

	private static MenuItem item(String label, Runnable action)
	{
		MenuItem item = new MenuItem(getLabel(label));
		item.setOnAction(e -> action.run());
		return item;
	}

	public Stage getStage() { return stage; }
	public Pane getOverlayPane() { return overlayPane; }

	/** Asks for videos and photos and adds them. */
	void open()
	{
		FileChooser chooser = new FileChooser();
		chooser.setTitle(getLabel("opentitle"));
		List<File> files = chooser.showOpenMultipleDialog(stage);
		if (files != null)
		{
			for (File f : files)
			{
				addFile(f.getAbsolutePath());
			}
		}
	}

	/** Lists the file and queues its import and export beside the file. */
	public JobEntry addFile(String file)
	{
		JobEntry entry = new JobEntry(file);
		jobs.add(entry);
		// The entry is listed on the calling thread; run() happens later on the worker, after
		// every job queued before it.
		worker.execute(() -> entry.run(app, stage));
		return entry;
	}

	/** Closes the window as its close button does, asking first when closing is guarded. */
	void quit()
	{
		WindowEvent event = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
		EventHandler<WindowEvent> guard = stage.getOnCloseRequest();
		if (guard != null)
		{
			// The guard may consume the event to keep the window open; with no guard the program
			// exits at once.
			guard.handle(event);
		}
		if (!event.isConsumed())
		{
			Platform.exit();
		}
	}

	/** One file in the list: its state, progress (-1 while unknown) and outcome. */
	public static final class JobEntry
	{
		public final String file;
		public final StringProperty status = new SimpleStringProperty(getLabel("jobwaiting"));
		public final DoubleProperty progress = new SimpleDoubleProperty(0);
		/** Null until done; then whether the export succeeded. */
		public volatile Boolean success = null;

		JobEntry(String file)
		{
			this.file = file;
		}

		private void show(String text, double fraction)
		{
			// The properties are bound to list cells, so they change on the FX thread; run() calls
			// this from the worker.
			Platform.runLater(() -> {
				status.set(text);
				progress.set(fraction);
			});
		}

		/** Imports and exports on the worker; a failure is shown in a dialog. */
		void run(VideoApp app, Stage stage)
		{
			// -1 makes the bound progress bar indeterminate while importing and until the first
			// export report arrives.
			show(getLabel("jobimporting"), -1);
			// One-element array so the progress lambda can record a reported exception; a later
			// one replaces an earlier one.
			Exception[] error = { null };
			String message;
			try
			{
				Job job = app.importJob(file, null);
				show(getLabel("jobexporting"), -1);
				boolean ok = app.exportJob(job, null, p -> {
					if (p.getException() != null)
					{
						error[0] = p.getException();
					}
					else
					{
						show(p.getLabel() + " " + Math.round(p.getProgress() * 100) + " %", p.getProgress());
					}
				});
				success = ok;
				message = ok ? getLabel("jobdone") + " " + String.join(", ", job.getOutputSettings().getWrittenOutputFiles().values())
						: getLabel("jobfailed");
				// A failed export that reported no exception still gets a dialog, naming the file.
				if (!ok && error[0] == null)
				{
					error[0] = new Exception(getLabel("videoprocerror") + StringTools.BR + file);
				}
			}
			catch (JobCreateException ex)
			{
				success = false;
				message = getLabel("jobfailed");
				error[0] = new Exception(getLabel("jobimporterr") + StringTools.BR + ex.getMessage());
			}
			// Both paths above set success, so the unboxing here has a value; the bar ends full on
			// success and empty on failure.
			show(message, success ? 1 : 0);
			if (error[0] != null)
			{
				String text = error[0].getMessage();
				// The text is taken on the worker and the dialog opened on the FX thread.
				Platform.runLater(() -> FxDialogs.error(stage, getLabel("jobfailed"), text));
			}
		}
	}

	/** Shows the file name, progress bar and state of a job. */
	private static final class JobCell extends ListCell<JobEntry>
	{
		private final Label name = new Label();
		private final Label status = new Label();
		private final ProgressBar bar = new ProgressBar();
		private final VBox box = new VBox(4, name, new HBox(8, bar, status));

		JobCell()
		{
			name.getStyleClass().add("jobname");
			bar.setPrefWidth(200);
			HBox.setHgrow(status, Priority.ALWAYS);
			box.setPadding(new Insets(4));
		}

		@Override
		protected void updateItem(JobEntry entry, boolean empty)
		{
			super.updateItem(entry, empty);
			// Cells are reused for other entries and for empty rows; unbinding first keeps a cell
			// from following the entry it showed before.
			bar.progressProperty().unbind();
			status.textProperty().unbind();
			if (empty || entry == null)
			{
				setGraphic(null);
				return;
			}
			name.setText(new File(entry.file).getName());
			bar.progressProperty().bind(entry.progress);
			status.textProperty().bind(entry.status);
			setGraphic(box);
		}
	}
}
