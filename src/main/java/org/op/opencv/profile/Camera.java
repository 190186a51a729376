package org.op.opencv.profile;

import org.op.opencv.calibration.CalibData;

/**
 * A camera profile: the camera's names, focal length and lens calibration.
 */
public class Camera {

	private final String displayName;
	private final String makerModel;
	private final double focal35mm;
	private final double aspect;
	private final CalibData calibData;

	public Camera(String displayName, String makerModel, double focal35mm, double aspect, CalibData calibData) {
		this.displayName = displayName;
		this.makerModel = makerModel;
		this.focal35mm = focal35mm;
		this.aspect = aspect;
		this.calibData = calibData;
	}

	/**
	 * @return frame width / height of the calibration
	 */
	double getAspect() {
		return aspect;
	}

	public CalibData getCalibData() {
		return calibData;
	}

	public String getDisplayName() {
		return displayName;
	}

	double getFocal35mm() {
		return focal35mm;
	}

	String getMakerModel() {
		return makerModel;
	}
}
