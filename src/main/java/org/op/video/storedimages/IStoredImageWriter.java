package org.op.video.storedimages;

/**
 * Stores new images for {@link StoredImageLibrary}.
 */
public interface IStoredImageWriter {
	/**
	 * @return the id of the stored image
	 * @throws RuntimeException when the image cannot be stored
	 */
	int save(StoredImage image);
}
