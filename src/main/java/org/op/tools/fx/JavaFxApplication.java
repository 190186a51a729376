package org.op.tools.fx;


import java.awt.Toolkit;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.op.tools.app.ILabelProvider;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.TutorialCarouselDialog;

/** Base class for FX-based applications. */
public abstract class JavaFxApplication extends JavaApplication
{
	/** If 'true' then use test run configuration. Set before any dialogs are constructed. */ 
	public static boolean TESTRUN = false;
	
	public abstract Image getAppIcon();
	public abstract Image[] getAppIconsMultiSize();
	
	public abstract Image getBoxImage();
	/** Retrieve edition installed, with the format " (edition)". */
	@Override
	public String getEdition() { return " (" + getPropertyString("edition") + ")"; }
	
	@Override
	public ILabelProvider	getLabelProvider() { return fxLabelProv; }

	public abstract Application getLauncher();
	protected abstract String getLoggerPath();
	public abstract Stage getMainStage();
	
	public abstract Pane getOverlayPane();
	
	protected abstract String getPropertiesFile();
	public boolean getPropertyBool(String key) {
		try {
			// A missing key gives "", which parses to false. Only "true", in any case, gives true.
			return Boolean.parseBoolean(getPropertyString(key).toLowerCase());
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public String getPropertyString(String key) {
		try {
			// A missing key, or properties not yet loaded, throws here and returns "". Values are
			// trimmed.
			return properties.getProperty(key).trim();
		} catch (Exception ex) {
			return "";
		}
	}
	
	/** Configuration setting; not supported, always 0. */
	@Override public int getSettingInt(String key) {
		return 0;
	}

	protected abstract List<Image> getTutorialImages();
	/** Returns the stored UI scale. */
	public double getUiScale() { return uiScale; }
	
	/** Check if application has tutorial images. */
	public boolean hasTutorialImages() {
		List<Image> images = getTutorialImages();
		if ((images == null) || (images.size() <= 0)) return false;
		return true;
	}
	
	public JavaFxApplication()
	{
		// This runs in the base constructor before subclass fields are initialised, so abstract
		// methods called here must not rely on subclass state.
		FileTools.deleteOldTempFiles(getAppFolderName());
		
		initDatabase();
		
		fxLabelProv = new FxBundleLabelProvider();
		initUncaughtExceptionHandler();

		initLogger();
	    
		// Loaded last; getPropertyString returns "" until then.
		loadProperties();
	}
	
	/** Init shared database. */
	protected abstract void initDatabase();
	
	protected void initLogger()
	{
	    getLogger().setFilenamePrefix(getAppName() + "_log");
	    getLogger().setLogPath(getLoggerPath());
	}

	/** Determine the UI scale on Windows and OSX. */
	@Override protected void initMisc()
	{
		// In test runs, and on systems other than Windows and macOS, uiScale stays at 0.0, which
		// makes isScreenResHdOrSmaller report true.
		if(!TESTRUN)
		{
			try
			{
				if(OsTools.isOsWindows())
				{
					double uiAwt = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
					Rectangle2D fxBounds = Screen.getPrimary().getVisualBounds();
					double uiFx = fxBounds.getWidth();
					// Ratio of AWT to FX width, e.g. 1920 / 1280 = 1.5.
					uiScale = uiAwt/uiFx;
					log("Windows UI scale: " + uiScale + " (awt:" + uiAwt + ", fx:" + uiFx + ")");
				}
				else if(OsTools.isOsMac())
				{
					uiScale = Screen.getPrimary().getOutputScaleX();
					log("OSX UI scale: " + uiScale);
				}
			}
			catch(Exception ex)
			{
				log(ex);
				uiScale = 1.0;
			}
		}
	}

	/** Install a handler for the close event that asks the user to confirm when closing is guarded. */
	protected void installCloseEventHandler(Stage stage)
	{
		stage.setOnCloseRequest(windowCloseHandler);
	}
	
	/** Simple check for a HD resolution screen or smaller. */
	public boolean isScreenResHdOrSmaller()
	{
		try
		{
		        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		        // Scaling approximates physical pixels, e.g. 1280 * 1.5 = 1920, which still counts
		        // as HD.
		        final double screenWidth = bounds.getWidth() * getUiScale(); 
				log("Screen width=" + screenWidth);
				return screenWidth <= 1920.0;
		}
		catch(Exception ex)
		{
			//Screen information check error, ignore. 
			return true;
		}
	}

	@Override
	protected void loadProperties()
	{
		try
		{
			properties = new Properties();
			
			String fileName = this.getPropertiesFile();
			// The path is relative to the concrete subclass's package unless it starts with '/'. A
			// missing file gives a null stream, so the load fails, the error is only logged, and
			// the properties stay empty.
			InputStream input = this.getClass().getResourceAsStream(fileName);
			
			properties.load(input);
			input.close();
		}
		catch(Exception ex)
		{
			log(ex);
		}
	}
	
	public void setCursor(Cursor in)
	{
		// Does nothing before the main stage and its scene exist.
		if(this.getMainStage() == null || this.getMainStage().getScene() == null)
		{
			return;
		}
		
		this.getMainStage().getScene().setCursor(in);
	}
	
	@Override protected void setCustomLookAndFeel() throws Exception
	{
	}
	
	/** Show an error message indicating this instance is already running. */
	@Override protected void showRunningInstanceError()
	{
		FxDialogs.error(null, getLabel("cerr"), getAppName() + " " + getLabel("cerrrunning"));
	}
	
	/** Show a tutorial dialog with user help information. 
	 * @param forceShow If true then show even if it was already shown for this version. */
	public void showTutorial(boolean forceShow)
	{
	    AppOptionsStore options = AppOptionsStore.getInstance();
	    String optVal = String.valueOf(options.getOption(72));
		// The option records the version the tutorial was last shown for.
		if (forceShow || !optVal.equals(getAppVersion())) {
			List<Image> tutImages = getTutorialImages();
			if ((tutImages != null) && (tutImages.size() > 0)) {
				// Recorded before the dialog is shown, so the tutorial counts as shown even if the
				// dialog fails.
				options.setOption(72, getAppVersion());
				TutorialCarouselDialog.show(getMainStage(), tutImages, getLabel("tuttitle"));
			}
		}
	}
	
	/** Show the uncaught error dialog in the UI thread. */
	@Override protected void showUncaughtErrorMessage(final Throwable e)
	{
		Platform.runLater(new Runnable()
		{
			@Override public final void run()
			{
				UncaughtErrorHandler.show(e);
			}
		});
	}

	private final EventHandler<WindowEvent> windowCloseHandler = new EventHandler<WindowEvent>() {
		@Override public final void handle(WindowEvent event) {
			// Closing is guarded only when isPreventClose is set; otherwise the event passes
			// through.
			if (!isPreventClose) {
				return;
			}
			
			// Any response other than RESPONSE_OK keeps the window open.
			if (FxDialogs.yesNo(getMainStage(), getLabel("areyousure"), getLabel("quitnowsure")) != AlertDialog.RESPONSE_OK) {
				event.consume(); //Prevent default event handling, don't close
			}
		}
	};

	private double uiScale;
	protected FxBundleLabelProvider fxLabelProv = null;
	protected Properties properties;
}
