package org.op.video.meta;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

/**
 * Reads the EXIF data of an image file: camera maker and model, focal length and exposure.
 */
public class ExifReader {

	private final ExifIFD0Directory ifd0;
	private final ExifSubIFDDirectory subIfd;

	/**
	 * @throws Exception if the file cannot be read or carries no EXIF data
	 */
	public ExifReader(File file) throws Exception {
		Metadata metadata = ImageMetadataReader.readMetadata(file);
		ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
		subIfd = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		if (ifd0 == null && subIfd == null) {
			throw new Exception("No EXIF data: " + file);
		}
	}

	/** Focal length as on 35mm film, 0 if unknown */
	public double getFocalLength35mm() {
		try {
			if (subIfd != null && subIfd.containsTag(ExifDirectoryBase.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)) {
				return subIfd.getDouble(ExifDirectoryBase.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public String getMaker() {
		return getString(ifd0, ExifDirectoryBase.TAG_MAKE);
	}

	public String getModel() {
		return getString(ifd0, ExifDirectoryBase.TAG_MODEL);
	}

	/** Short description, e.g. "Canon EOS 5D, 50 mm, f/2.8, 1/200 sec, ISO 100"; empty if nothing is known */
	public String getMetaString() {
		List<String> parts = new ArrayList<>();
		String camera = (getMaker() + " " + getModel()).trim();
		if (camera.length() > 0) {
			parts.add(camera);
		}
		int[] tags = { ExifDirectoryBase.TAG_FOCAL_LENGTH, ExifDirectoryBase.TAG_FNUMBER, ExifDirectoryBase.TAG_EXPOSURE_TIME };
		for (int tag : tags) {
			String s = getDescription(subIfd, tag);
			if (s.length() > 0) {
				parts.add(s);
			}
		}
		String iso = getString(subIfd, ExifDirectoryBase.TAG_ISO_EQUIVALENT);
		if (iso.length() > 0) {
			parts.add("ISO " + iso);
		}
		return String.join(", ", parts);
	}

	private static String getString(Directory dir, int tag) {
		String s = dir != null ? dir.getString(tag) : null;
		return s != null ? s.trim() : "";
	}

	private static String getDescription(Directory dir, int tag) {
		String s = dir != null ? dir.getDescription(tag) : null;
		return s != null ? s.trim() : "";
	}
}
