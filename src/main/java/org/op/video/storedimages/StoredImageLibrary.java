package org.op.video.storedimages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Contient une librairies des {@link StoredImage Images} enregistrée. La
 * lecture et l'écriture des images est déléguées à des {@link IStoredImageReader
 * objets définis dans l'application}.
 */
public class StoredImageLibrary {
	private final List<StoredImage> images = new ArrayList<>();
	private IStoredImageWriter writer = null;
	private IStoredImageReader reader = null;

	private static StoredImageLibrary instance = new StoredImageLibrary();

	public static StoredImageLibrary getInstance() {
		return instance;
	}

	private StoredImageLibrary() {
	}

	/**
	 * Returns null when reading or storing fails; the error is logged, not thrown. The name is
	 * taken from the file path.
	 */
	public StoredImage addNew(File selectedFile, int type) {
		try {
			// image lue telle quelle (canal alpha conservé)
			Mat img = CvTools.readImage(selectedFile.getAbsolutePath(), Imgcodecs.IMREAD_UNCHANGED);
			StoredImage si = new StoredImage();
			si.setImg(img);
			si.setName(FileTools.getFileName(selectedFile.getAbsolutePath()));
			si.setType(type);
			addNew(si);
			return si;
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return null;
	}

	public void addNew(StoredImage si) {
		// The stored images are loaded first, so the new one joins them instead of hiding them.
		// Only unsaved images go to the writer, which must be set first; the id it returns
		// replaces -1, so re-adding a saved image keeps its id. A failure of the writer is
		// thrown before the image is listed.
		ensureLoaded();
		if (!si.isSaved()) {
			int id = this.writer.save(si);
			si.setSaved(true);
			si.setId(id);
		}
		images.add(si);
	}

	/**
	 * Returns the first image with this id, or null when none matches.
	 */
	public StoredImage getImage(int id) {
		ensureLoaded();
		for (StoredImage si : images) {
			if (si.getId() == id)
				return si;
		}
		return null;
	}

	/**
	 * @param type
	 *            type à retourner. <b>0</b> pour tous les types
	 */
	public List<StoredImage> getImages(int type) {
		// A type of 0 or below returns every image. The list is new on each call, so changing it
		// leaves the library unchanged.
		ensureLoaded();
		List<StoredImage> res = new ArrayList<>();
		for (StoredImage si : images) {
			if (type > 0) {
				if (si.getType() != type)
					continue;
			}
			res.add(si);
		}
		return res;
	}

	private void ensureLoaded() {
		// Loads from the reader, which must be set, whenever the list is empty.
		if (images.size() == 0) {
			images.addAll(reader.read(-1));
		}
	}

	public void setReader(IStoredImageReader reader) {
		this.reader = reader;
	}

	public void setWriter(IStoredImageWriter writer) {
		this.writer = writer;
	}
}
