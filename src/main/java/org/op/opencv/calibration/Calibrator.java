package org.op.opencv.calibration;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.op.tools.app.JavaApplication;

/**
 * Reads a calibration file: a properties file with the keys w, h, fx, fy, cx, cy, k1, k2, p1, p2
 * and k3.
 */
public class Calibrator {

	/**
	 * @return the calibration, null if the file cannot be read
	 */
	public CalibData calibrate(String calibFileName) {
		try (InputStream in = new FileInputStream(calibFileName)) {
			Properties p = new Properties();
			p.load(in);
			HashMap<String, Double> values = new HashMap<>();
			for (String key : p.stringPropertyNames()) {
				values.put(key, Double.parseDouble(p.getProperty(key).trim()));
			}
			return new CalibData(values);
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}
}
