/*
 * Abstract base for a desktop application that keeps its most recently constructed instance in a
 * static field, so static helpers such as log and getLabel reach it through getApp. The
 * constructor sets that instance and a Logger, then calls the subclass hooks loadProperties,
 * initMisc and initStringMap in that order, logging the version info after loadProperties. The
 * caller invokes checkRunningInstance, initUncaughtExceptionHandler and setLookAndFeel as separate
 * steps. An uncaught exception is logged, the logger is finished, and the subclass then shows the
 * error.
 */
package org.op.tools.app;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.swing.UIManager;

import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.app.undo.UndoRedoStack;
import org.op.tools.logging.Logger;
import org.op.tools.misc.JustOneLock;
import org.op.tools.misc.StringTools;

public abstract class JavaApplication {

	/**
	 * Maps the STR_ID_ keys to strings; the subclass fills it in initStringMap, and getString
	 * returns null for any key it did not add.
	 */
	protected HashMap<String, String> stringMap = new HashMap<String, String>();

	
	public static final String STR_ID_URL_ERROR = "urlerror";
	public static final String STR_ID_URL_HOMEPAGE = "urlhomepage";
	public static final String STR_ID_URL_FEEDBACK = "urlfeedback";
	public static final String STR_ID_URL_CONTACTUS = "urlcontactus";
	public static final String STR_ID_URL_LICCHECK = "urllicensecheck";
	public static final String STR_ID_URL_TRIALCHECK = "urltrialcheck";
	public static final String STR_ID_RES_CSS_BASE = "rescssbase";
	public static final String STR_ID_RES_CSS_OS = "rescssos";
	public static final String STR_ID_URL_LPL = "urllpl";
	public static final String STR_ID_RES_CSS_RES = "rescssresolution";
	
	public static final String SETTING_TNSIZE = "tns";
	
	protected abstract void initStringMap();
	
	public String getString(String key) {
		return stringMap.get(key);
	}
	
	/**
	 * Null until a constructor runs; each new instance replaces it.
	 */
	private static JavaApplication instance = null;
	public static JavaApplication getApp() {
		return instance;
	}
	
	/**
	 * Throws NullPointerException if no instance exists yet, because getApp is dereferenced
	 * without a check.
	 */
	public static String getLabel(String id) {
		return getApp().getLabelProvider().getLabel(id);
	}
	
	protected abstract void initMisc();
	
	protected final UndoRedoStack undoRedo = new UndoRedoStack();
	public UndoRedoStack getUndoRedo() {
		return undoRedo;
	}

	protected Logger logger;
	public Logger getLogger() {
		return logger;
	}

	public static void log(String s) {
		// The message is dropped silently while no app or logger exists.
		if (JavaApplication.getApp() != null && JavaApplication.getApp().getLogger() != null) {
			JavaApplication.getApp().getLogger().log(s);
		}
	}

	public static void log(Throwable t) {
		if (JavaApplication.getApp() != null && JavaApplication.getApp().getLogger() != null) {
			// The stack trace is printed only when a logger exists, so a failure before that
			// leaves no output.
			t.printStackTrace();
			JavaApplication.getApp().getLogger().log(t);
		}
	}

	public String getCurrentJarPath() {
		try {
			// Gives the absolute file path of the code source that holds this class; any failure
			// along this chain is logged, and null is returned.
			return new File(JavaApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getAbsolutePath();
		} catch (Exception e) {
			log(e);
		}
		return null;
	}

	public JavaApplication() {
		// The instance and logger are set before any abstract hook runs, so the hooks can use log
		// and getApp. These hooks run before the subclass's own field initializers, so those
		// initializers can overwrite values the hooks set.
		instance = this;
		logger = new Logger();
		loadProperties();
		logger.log(getFullVersionInfo() + StringTools.BR + StringTools.BR);
		initMisc();
		initStringMap();
	}
	
	public abstract String getAppName();
	public abstract String getAppVersion();
	public abstract String getAppFolderName();
	public abstract String getBundleName();
	public abstract String getDbFileName();
	public abstract ILabelProvider getLabelProvider();
	public abstract String getDataBasePath();
	public abstract URL getAppIconUrl();
	public abstract BasicLicenseManager getLicenseManager();
	public abstract int getLicenseLevel();
	public abstract int getSettingInt(String key);
	protected abstract void loadProperties();
	public abstract String getPropertyString(String key);
	public abstract String[] getAppLicensingNames();
	public abstract String[] getWebLinks();
	public abstract String getEdition();
	
	/**
	 * 
	 * @return previous names, null for no previous name
	 */
	public List<String> getPreviousNames() {
		return null;
	}
	
	/**
	 * exits if another instance is already running, otherwise registers the shutdown hook
	 */
	public void checkRunningInstance() {
		JustOneLock jol = new JustOneLock(getAppName());
		// The process exits with status 1 before the shutdown hook is added, so a second instance
		// never runs onShutDown.
		if (jol.isAppActive()){
			showRunningInstanceError();
			System.exit(1);
		}
		 Runtime.getRuntime().addShutdownHook(new Thread() {
			 public final void run() { 
				 onShutDown();
			 }
		 });
	}
	
	protected abstract void showRunningInstanceError();
	protected abstract void onShutDown();

	protected abstract void showUncaughtErrorMessage(Throwable e);
	
	public void handleUncaughtException(Throwable e) {
		JavaApplication.log(e);
		// The logger is finished before the message is shown; unlike log, this line dereferences
		// the logger without a null check.
		JavaApplication.getApp().getLogger().finish();
		showUncaughtErrorMessage(e);
	}
	
	public void initUncaughtExceptionHandler() {
		
	    final Thread.UncaughtExceptionHandler eHandler = new Thread.UncaughtExceptionHandler() {
	        @Override
	        public final void uncaughtException (final Thread t, final Throwable e) {
	            handleUncaughtException(e);
	        }
	    };

	    // The default handler covers threads that have no handler of their own; the current thread
	    // also gets it directly, because a thread's own handler takes precedence over the default.
	    Thread.setDefaultUncaughtExceptionHandler(eHandler);
	    Thread.currentThread().setUncaughtExceptionHandler(eHandler);
	    
	}
	
	protected abstract void setCustomLookAndFeel() throws Exception;
	
	
	/**
	 * set look and feel of the application. failures are logged.
	 * 
	 * @param nativeLookAndFeel use the system look and feel, otherwise the custom one
	 */
	public void setLookAndFeel(boolean nativeLookAndFeel) {
		try {
			if (nativeLookAndFeel) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else {
				setCustomLookAndFeel();
			}
		} catch (Exception e) {
			JavaApplication.log("Unable to load native look and feel: " + e.getMessage());
		}
	}
	
	public boolean isPreventClose = false;
	public void setPreventClose(boolean preventClose) {
		isPreventClose = preventClose;
	}
	
	public String getFullVersionInfo() {
		String result = getAppName() + " v" + getAppVersion() + getEdition() + ", ";
		result += "Java " + System.getProperty("java.version") + " (" + System.getProperty("sun.arch.data.model") + "bit), ";
		result += System.getProperty("os.name") + " " + System.getProperty("os.version");
		return result;
	}
	
	public String getProductName() {
		// Only the first character of the version is kept, so version 2.1 gives the name with v2.
		return getAppName() + " v" + getAppVersion().substring(0, 1);
	}
	
	public boolean isBetaVersion() {
		String v = getAppVersion().toLowerCase();
		// The version is lower-cased first, so both 2.0B and 2.0-Beta count as beta.
		if (v.endsWith("b") || v.contains("beta")) {
			return true;
		}
		return false;
	}
}
