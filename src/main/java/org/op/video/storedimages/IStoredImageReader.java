package org.op.video.storedimages;

import java.util.Collection;

/**
 * Reads the stored images for {@link StoredImageLibrary}.
 */
public interface IStoredImageReader {
	/**
	 * @param type image type, -1 for all types
	 */
	Collection<? extends StoredImage> read(int type);
}
