/*
 * Holds one public boolean flag per setting group that a copy/paste or a preset carries, all false
 * until set. SettingsCopyChoiceXml reads the flags by reflection over the public fields and writes
 * one element per field, so a new public field shows up in that XML with no further code. setAll,
 * though, names each field by hand and has to list a new field itself.
 */
package org.op.video.job.copypaste;

/**
 * Which setting groups a copy/paste or a preset carries. All off by default.
 */
public class SettingsCopyChoice {

	/**
	 * Every public field here must be a boolean: SettingsCopyChoiceXml calls getBoolean on each
	 * public field, and Field.getBoolean throws IllegalArgumentException for other types, which
	 * that code does not catch.
	 */
	public boolean colorLevels = false;
	public boolean colorExp = false;
	public boolean colorSat = false;
	public boolean colorVignette = false;
	public boolean colorWb = false;
	public boolean colorShadHlCol = false;
	public boolean fisheye = false;
	public boolean noise = false;
	public boolean rotCrop = false;
	public boolean speed = false;
	public boolean shake = false;
	public boolean sharp = false;
	public boolean flicker = false;
	public boolean effect = false;
	public boolean watermark = false;
	public boolean text = false;
	public boolean roundedCorners = false;
	public boolean tiltShift = false;
	public boolean outAudio = false;
	public boolean outVolume = false;
	public boolean outMusic = false;
	public boolean outFormat = false;
	public boolean outQuality = false;
	public boolean outSize = false;
	public boolean metaArtist = false;
	public boolean metaTitle = false;
	public boolean metaComment = false;
	public boolean metaCopyright = false;
	public boolean outInterlace = false;

	/** Sets every group */
	public void setAll(boolean value) {
		colorLevels = value;
		colorExp = value;
		colorSat = value;
		colorVignette = value;
		colorWb = value;
		colorShadHlCol = value;
		fisheye = value;
		noise = value;
		rotCrop = value;
		speed = value;
		shake = value;
		sharp = value;
		flicker = value;
		effect = value;
		watermark = value;
		text = value;
		roundedCorners = value;
		tiltShift = value;
		outAudio = value;
		outVolume = value;
		outMusic = value;
		outFormat = value;
		outQuality = value;
		outSize = value;
		metaArtist = value;
		metaTitle = value;
		metaComment = value;
		metaCopyright = value;
		outInterlace = value;
	}
}
