package org.op.opencv.profile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.opencv.core.Size;

/**
 * The camera profiles, read once from the resource cameras.csv (one profile a line: display name;
 * maker and model as in EXIF; 35 mm focal length; calibration w; h; fx; fy; cx; cy; k1; k2; p1;
 * p2; k3).
 */
public class CameraLibrary {

	private static final String[] KEYS = { "w", "h", "fx", "fy", "cx", "cy", "k1", "k2", "p1", "p2", "k3" };

	private static CameraLibrary instance = null;

	private final List<Camera> cameras = new ArrayList<>();

	public static synchronized CameraLibrary getInstance() {
		if (instance == null) {
			instance = new CameraLibrary();
		}
		return instance;
	}

	private CameraLibrary() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				CameraLibrary.class.getResourceAsStream("cameras.csv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(";");
				HashMap<String, Double> values = new HashMap<>();
				for (int i = 0; i < KEYS.length; i++) {
					values.put(KEYS[i], Double.parseDouble(f[3 + i].trim()));
				}
				cameras.add(new Camera(f[0].trim(), f[1].trim(), Double.parseDouble(f[2].trim()),
						values.get("w") / values.get("h"), new CalibData(values)));
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	/**
	 * Finds the profile of a camera by its EXIF maker and model; an empty one finds the generic
	 * profiles (a video by its size). Among several profiles of that camera, the one of the frame's
	 * aspect ratio and then the closest focal length wins.
	 *
	 * @param focal35mm 0 if unknown
	 * @return null if no profile fits
	 */
	public Camera getCamera(String makerModel, Size frameSize, double focal35mm) {
		if (makerModel == null) {
			return null;
		}
		Camera best = null;
		for (Camera camera : cameras) {
			if (!camera.getMakerModel().equalsIgnoreCase(makerModel.trim())) {
				continue;
			}
			if (frameSize != null && Math.abs(camera.getAspect() - frameSize.width / frameSize.height) > 0.05) {
				continue;
			}
			if (best == null || focal35mm > 0 && Math.abs(camera.getFocal35mm() - focal35mm) < Math
					.abs(best.getFocal35mm() - focal35mm)) {
				best = camera;
			}
		}
		return best;
	}

	/**
	 * @return the profile of that display name, null if there is none
	 */
	public Camera getCameraByDisplayName(String displayName) {
		for (Camera camera : cameras) {
			if (camera.getDisplayName().equals(displayName)) {
				return camera;
			}
		}
		return null;
	}
}
