/*
 * Classifies a path by its lowercased extension, checked against fixed lists; the image list is
 * the one CvTools supports.
 */
package org.op.video.meta;

import org.op.opencv.CvTools;
import org.op.tools.files.FileTools;
import org.op.tools.misc.ArrayTools;

public class FileTypes {

	public static boolean isAudio(final String path) {
		// Lowercasing makes "MP3" and "mp3" match the same way.
		final String extension = FileTools.getExtension(path).toLowerCase();
		return ArrayTools.contains(EXT_AUDIO, extension);
	}

	public static boolean isImage(final String path) {
		final String extension = FileTools.getExtension(path).toLowerCase();
		return ArrayTools.contains(EXT_IMAGE, extension);
	}

	public static final String[] EXT_IMAGE = CvTools.SUPPORTED_IMAGE_EXTENSIONS_LOWERCASE;
	public static final String[] EXT_VIDEO = new String[] { "mov", "mp4", "avi", "mp2", "flv", "wmv", "m4v", "m2v",
			"mp4v", "m2v", "mp2v", "ts", "mts", "gif", "ogg", "ogv" };
	public static final String[] EXT_AUDIO = new String[] { "mp3", "wma", "wav", "ogg", "flac", "oga" };
}
