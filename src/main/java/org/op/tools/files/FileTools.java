package org.op.tools.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.op.tools.misc.StringTools;

/**
 * File help. Temp files live in java.io.tmpdir/appFolderName.
 */
public class FileTools {

	/** Temp files older than this are removed at start. */
	private static final long OLD_TEMP_MS = 24L * 3600 * 1000;

	/** Folder name of the last temp file use, cleaned by deleteTempFiles. */
	private static volatile String tempAppFolderName = null;

	private static File getTempFolder(String appFolderName) {
		tempAppFolderName = appFolderName;
		return new File(System.getProperty("java.io.tmpdir"), appFolderName);
	}

	/** Removes temp files older than a day (left behind by earlier sessions). */
	public static void deleteOldTempFiles(String appFolderName) {
		deleteFiles(getTempFolder(appFolderName), System.currentTimeMillis() - OLD_TEMP_MS);
	}

	/** Removes all temp files of the app folder last used. */
	public static void deleteTempFiles() {
		if (tempAppFolderName != null) {
			deleteFiles(getTempFolder(tempAppFolderName), Long.MAX_VALUE);
		}
	}

	private static void deleteFiles(File folder, long olderThan) {
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isFile() && f.lastModified() < olderThan) {
				f.delete();
			}
		}
	}

	/**
	 * A new unique path in the app's temp folder (folder created). The file itself is not
	 * created, so programs that refuse to overwrite can write it.
	 */
	public static File createTempFile(String appFolderName, String ext) {
		File folder = getTempFolder(appFolderName);
		folder.mkdirs();
		return new File(folder, "tmp_" + UUID.randomUUID().toString() + "." + ext);
	}

	/** Size in megabytes with one decimal, e.g. "12.3 MB". */
	public static String getFileSizeMb(String file) {
		return StringTools.toString(new File(file).length() / (1024d * 1024d), 1) + " MB";
	}

	/** Extension without the dot, "" when there is none. */
	public static String getExtension(String file) {
		String name = getFileName(file);
		int pos = name.lastIndexOf('.');
		if (pos < 0) return "";
		return name.substring(pos + 1);
	}

	/** Name without the folder. */
	public static String getFileName(String file) {
		return new File(file).getName();
	}

	/** "clip.mov" with "mp4" gives "clip.mp4"; a name without extension gets one. */
	public static String replaceExtension(String name, String ext) {
		int pos = name.lastIndexOf('.');
		if (pos < 0 || pos < name.lastIndexOf(File.separatorChar)) return name + "." + ext;
		return name.substring(0, pos + 1) + ext;
	}

	/** Text inserted before the extension: "clip.mp4" with " 2" gives "clip 2.mp4". */
	public static String appendToName(String name, String text) {
		int pos = name.lastIndexOf('.');
		if (pos < 0 || pos < name.lastIndexOf(File.separatorChar)) return name + text;
		return name.substring(0, pos) + text + name.substring(pos);
	}

	/** Folder of the file with a trailing separator; "" for a bare name. */
	public static String getPath(String file) {
		String parent = new File(file).getParent();
		if (parent == null) return "";
		return parent.endsWith(File.separator) ? parent : parent + File.separator;
	}

	/** The path itself when free, otherwise the name with " (2)", " (3)", ... before the extension. */
	public static String makeSureDoesNotExist(String path) {
		String result = path;
		for (int i = 2; new File(result).exists(); i++) {
			result = appendToName(path, " (" + i + ")");
		}
		return result;
	}

	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** UTF-8 text, replacing the file. */
	public static void saveStringToFile(File file, String s) throws IOException {
		Files.write(file.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeStringToFile(File file, String s) throws IOException {
		saveStringToFile(file, s);
	}

	public static void writeByteArrayToFile(String file, byte[] data) throws IOException {
		Files.write(new File(file).toPath(), data);
	}

	public static byte[] readByteArrayFromFile(String file) throws IOException {
		return Files.readAllBytes(new File(file).toPath());
	}
}
