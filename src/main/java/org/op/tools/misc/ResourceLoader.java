package org.op.tools.misc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;

/**
 * Loads resources from streams (getResourceAsStream gives null for a missing resource).
 */
public class ResourceLoader {

	/** Null for a null stream or an unreadable image. The stream is closed. */
	public static BufferedImage getImage(InputStream is) {
		if (is == null) return null;
		try (InputStream in = is) {
			return ImageIO.read(in);
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}

	/** Copies the stream to a new file in the app's temp folder; null for a null stream or a failure. */
	public static File saveResourceToTempDir(InputStream is, String extension, String appFolderName) {
		if (is == null) return null;
		try (InputStream in = is) {
			File f = FileTools.createTempFile(appFolderName, extension);
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return f;
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}
}
