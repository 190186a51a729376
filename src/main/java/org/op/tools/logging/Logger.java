package org.op.tools.logging;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;

/**
 * Session log: lines go to stdout, to memory (getFullMessage) and to the file
 * logPath/prefix.txt, which is rewritten each session. Lines logged before setLogPath are
 * written once the path is set.
 */
public class Logger {

	private final StringBuilder full = new StringBuilder();
	private String filenamePrefix = "log";
	private Writer writer = null;

	/** The application's logger. */
	public static Logger getLogger() {
		return JavaApplication.getApp().getLogger();
	}

	public synchronized void log(String s) {
		String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s + "\n";
		full.append(line);
		System.out.print(line);
		if (writer != null) {
			try {
				writer.write(line);
				writer.flush();
			} catch (IOException e) {
				writer = null;
			}
		}
	}

	public void log(Throwable t) {
		log(StringTools.toStringWithStackTrace(t));
	}

	/** Flushes the file; logging may continue afterwards. */
	public synchronized void finish() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				writer = null;
			}
		}
	}

	public synchronized void setFilenamePrefix(String prefix) {
		filenamePrefix = prefix;
	}

	/** Opens the log file in the folder (created if missing) and writes the lines logged so far. */
	public synchronized void setLogPath(String path) {
		try {
			File folder = new File(path);
			folder.mkdirs();
			Writer w = new OutputStreamWriter(Files.newOutputStream(new File(folder, filenamePrefix + ".txt").toPath()), StandardCharsets.UTF_8);
			w.write(full.toString());
			w.flush();
			if (writer != null) writer.close();
			writer = w;
		} catch (IOException e) {
			System.out.println("Log file not writable: " + e.getMessage());
		}
	}

	/** Everything logged in this session. */
	public synchronized String getFullMessage() {
		return full.toString();
	}
}
