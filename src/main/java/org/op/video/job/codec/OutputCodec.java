package org.op.video.job.codec;

import org.op.video.job.OutputSettings;

/**
 * An output format. The display name is the persisted key (job XML, default export options).
 * Codecs compare by value: two instances of the same class are equal.
 */
public abstract class OutputCodec {

	/** Quality 1..100 */
	private int quality = 85;

	/**
	 * @return a new instance of the codec with that display name, null for an unknown name
	 */
	public static OutputCodec getCodec(String displayName) {
		OutputCodec[] all = { new CodecJpg(), new CodecPng(), new CodecH264Mp4(), new CodecMjpegMov(), new CodecWebm(), new CodecGif(),
				new CodecWmv(), new CodecOgg(), new CodecUncompressedAvi(), new OutputCodecVideoAsFramesJpg(), new OutputCodecVideoAsFramesPng() };
		for (OutputCodec codec : all) {
			if (codec.getDisplayName().equals(displayName)) {
				return codec;
			}
		}
		return null;
	}

	/**
	 * Value between low (quality 1) and high (quality 100), growing with the square of the
	 * quality.
	 */
	protected static double byQuality(int quality, double low, double high) {
		double q = quality / 100d;
		return low + (high - low) * q * q;
	}

	public boolean canChooseQuality() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	public abstract String getDisplayName();

	/** Expected size of the output in KiB */
	public abstract long getExpectedOutSize(OutputSettings settings);

	/** Extension without dot */
	public abstract String getFileExtension();

	public int getQuality() {
		return quality;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	/** Whether the output width must be a multiple of 8 and the height even */
	public boolean isSizeFixRequired() {
		return false;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
