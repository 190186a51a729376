/*
 * Common base for running an ffmpeg-family executable as a child process. Arguments are collected
 * with addArgument, then execute starts the process. It can attach a stderr reader that reports
 * permission errors and showinfo frames, and it keeps the process's streams for callers.
 * Subclasses supply the executable names and set ffExecutablePath, which execute uses as the first
 * command word. The executable is looked for next to the code source, then in a stored app option,
 * and otherwise a path is built from the code location. destroy ends the process and clears the
 * fields, after which isAlive reports false.
 */
package org.op.video.processor.ffmpeg.execute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.files.Path;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;

public abstract class FfBaseExecutor {

	/**
	 * Static and shared by all subclasses, so creating or destroying executors of any kind is
	 * serialised.
	 */
	protected static final Semaphore		createSema							= new Semaphore(1);
	public final ArrayList<Delegs.StringObserver>	observerErrors				= new ArrayList<>();
	/**
	 * Key of the app option holding a user-chosen executable path.
	 */
	public static final int					APPOPT_FFMPEGPATH					= 54967435;
	
	protected final ArrayList<String>		args								= new ArrayList<>();
	protected Process						ffProcess							= null;
	protected InputStream					inputStream							= null;
	protected OutputStream					outputStream						= null;
	protected InputStream					errorStream							= null;
	/**
	 * execRetries counts down on failed starts and goes back to this value after a successful one.
	 */
	protected final int						MAX_EXEC_RETRIES					= 3;
	protected int							execRetries							= MAX_EXEC_RETRIES;

	private FfmpegStreamProcessorError		errorProcessor						= null;
	/**
	 * Per instance, so one executor never starts two processes at once.
	 */
	private final Semaphore					executeSema							= new Semaphore(1);
	protected String 						ffExecutablePath;

	protected abstract String getExecutableNameMac();

	protected abstract String getExecutableNameWin();

	private boolean logArguments = false;
	
	/**
	 * Returns the candidate path only if that file exists, else null. Only macOS and Windows get a
	 * candidate path.
	 */
	protected String getEmbeddedFfMpegExecutablePath() {
		/*
		 * check, if ffmpeg exists at the same folder like java or jar.
		 * */
		String path="";
		String ffPath="";
		try {
			// Location of the jar or class folder containing FfMpegExecutor, as a file path.
			File file = new File(FfMpegExecutor.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			path = file.getAbsolutePath();
		} catch (URISyntaxException e) {
			JavaApplication.log(e);
		}

		if(OsTools.isOsMac()) {
			/*
			 * Mac : the executable lies in the sibling folder MacOS
			 * */
			ffPath = Path.combine(FileTools.getPath(path),"../MacOS/"+getExecutableNameMac());
		} else if(OsTools.isOsWindows()) {
			ffPath = Path.combine(FileTools.getPath(path),getExecutableNameWin());
		}

		if(new File(ffPath).exists()) {
			return ffPath;
		}
		
		return null;
	}
	
	/***
	 * returns the embedded path if it exists, otherwise the path stored at the app options if it exists,
	 * otherwise a path next to the code source
	 * @return
	 */
	public String getFfMpegExecutablePath() {
		String ffPath;
		// Checked in order: the embedded file, then the stored option if that file exists, then a
		// fallback that is not checked. The fallback is returned even when no file is there, which
		// is how isFfMpegInstalled can report false.
		if((ffPath = this.getEmbeddedFfMpegExecutablePath())!=null) {
			return ffPath;
		} else {
			String path = AppOptionsStore.getInstance().getOption(APPOPT_FFMPEGPATH);
			if (path != null && new File(path).exists()) {
				return path;
			} else {
				// The URL path begins with a slash, which substring(1) drops on Windows. Example:
				// "/C:/app/" becomes "C:/app/". On macOS the slash starts the absolute path and stays.
				path = FfMpegExecutor.class.getProtectionDomain().getCodeSource().getLocation().getFile().substring(OsTools.isOsMac() ? 0 : 1);
				if (OsTools.isOsMac()) {
					path += getExecutableNameMac();
				} else if (OsTools.isOsWindows()) {
					path += getExecutableNameWin();
				}
				return path;
			}
		}
	}

	public void addArgument(String argument) {
		if(this.logArguments) {
			JavaApplication.log(argument);
		}
		args.add(argument);
	}

	public void destroy(boolean force) {
		// Timeouts in milliseconds for ProcessTools.terminateSafely: 5 s normally, 120 s when
		// forced.
		int timeout = 5000;
		if (force) {
			timeout = 120000;
		}
		ProcessTools.terminateSafely(inputStream, outputStream, errorStream, ffProcess, timeout);

		// Clearing the fields makes a later isAlive return false and a later destroy act on no
		// process.
		inputStream = null;
		outputStream = null;
		errorStream = null;
		ffProcess = null;
	}

	public void execute(boolean useErrorProcessor, String id) throws IOException {
		execute(useErrorProcessor, id, null);
	}

	public void execute(boolean useErrorProcessor, String id, Delegs.IntDoubleObserver callbackShowInfo) throws IOException {
		// If the permit is not obtained, the method returns without starting a process and without
		// an exception.
		if (!SemaphoreTools.acquire(executeSema)) {
			return;
		}
		
		boolean retry = false;
		try {
			List<String> commands = new ArrayList<>();
			// The executable comes first, then the arguments in the order they were added.
			commands.add(this.ffExecutablePath);
			commands.addAll(args);
			ProcessBuilder builder = new ProcessBuilder(commands);
			builder.redirectOutput(Redirect.PIPE);
			
			ffProcess = ProcessTools.start(builder);
			
			if (useErrorProcessor) {
				// observerErrors is copied into the processor at this point, so observers added
				// later are not notified for this run.
				errorProcessor = new FfmpegStreamProcessorError(ffProcess.getErrorStream(), id, args);
				if (callbackShowInfo != null) {
					errorProcessor.observerShowInfo.add(callbackShowInfo);
				}
				errorProcessor.observerErrors.addAll(observerErrors);
				errorProcessor.start();
			}

			inputStream = ffProcess.getInputStream();
			outputStream = ffProcess.getOutputStream();
			errorStream = ffProcess.getErrorStream();

			execRetries = MAX_EXEC_RETRIES;
		} catch (Exception e) {
			// Each failed start waits 1 s, after the permit is returned, before another try. Once
			// execRetries reaches zero, the exception is logged and rethrown.
			execRetries--;
			if (execRetries > 0) {
				retry = true;
			} else {
				JavaApplication.log(e);
				throw e;
			}
		} finally {
			this.executeSema.release();
		}
		// With MAX_EXEC_RETRIES 3, the first two failed starts are retried and the third is
		// rethrown, so there are at most three attempts per call.
		if (retry) {
			ThreadTools.sleep(1000);
			execute(useErrorProcessor, id, callbackShowInfo);
		}
	}

	public FfmpegStreamProcessorError getErrorProcessor() {
		return errorProcessor;
	}

	public InputStream getErrorStream() {
		return errorStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * A null process, never started or already destroyed, makes the call throw, and that is
	 * reported as false.
	 */
	public boolean isAlive() {
		try {
			return ffProcess.isAlive();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks only that the resolved path exists, not that it runs.
	 */
	public boolean isFfMpegInstalled() {
		File ffmpeg = new File(getFfMpegExecutablePath());
		if (ffmpeg.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public void setLogArguments(boolean logArguments) {
		this.logArguments = logArguments;
	}
	
	/**
	 * True once the process has exited. False on timeout or interrupt.
	 */
	public boolean waitFor(long timeout, TimeUnit unit) {
		try {
			return ffProcess.waitFor(timeout, unit);
		} catch (InterruptedException e) {
			JavaApplication.log(e);
		}
		return false;
	}
}
