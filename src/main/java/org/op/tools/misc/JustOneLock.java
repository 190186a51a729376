package org.op.tools.misc;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import org.op.tools.app.JavaApplication;

/**
 * Single instance check through a file lock in the user's home folder. A lock once taken is kept
 * until the JVM ends.
 */
public class JustOneLock {

	/** Taken locks by file, referenced so they stay held for the life of the JVM. */
	private static final Map<String, FileLock> held = new HashMap<String, FileLock>();

	private final String appName;

	public JustOneLock(String appName) {
		this.appName = appName;
	}

	/**
	 * True when another holder has the lock; otherwise the lock is taken and false returned. A
	 * lock file that cannot be opened counts as not active.
	 */
	public boolean isAppActive() {
		File file = new File(System.getProperty("user.home"), "." + appName.replaceAll("[^A-Za-z0-9._-]", "_") + ".lock");
		synchronized (held) {
			try {
				// Held in this JVM already. The file is not opened again: closing a second channel
				// would release the lock.
				if (held.containsKey(file.getCanonicalPath())) return true;
				FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
				FileLock lock = channel.tryLock();
				if (lock == null) {
					channel.close();
					return true;
				}
				held.put(file.getCanonicalPath(), lock);
				return false;
			} catch (Exception e) {
				JavaApplication.log(e);
				return false;
			}
		}
	}
}
