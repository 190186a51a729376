package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

/**
 * Blends colours or images into 8-bit BGR frames, in place.
 */
public class ImageBlending {

	/**
	 * The blend modes by JobPartEffect's blend mode number: 0 normal, 1 multiply, 2 screen, 3 hard
	 * light, 4 soft light, 5 colour burn.
	 */
	private static final ImageSegmentation.BlendMode[] BLEND_MODES = { new org.BlendNormal(), new org.BlendMultiply(),
			new org.BlendScreen(), new org.BlendHardLight(), new org.BlendSoftLight(), new org.BlendColorBurn() };

	/**
	 * @return the blend mode for that number; unknown numbers give normal
	 */
	public static ImageSegmentation.BlendMode getBlendMode(int mode) {
		if (mode < 0 || mode >= BLEND_MODES.length) {
			return BLEND_MODES[0];
		}
		return BLEND_MODES[mode];
	}

	/**
	 * Combines top into dst by the blend mode, then mixes that result with dst by opacity. Both
	 * Mats must have the same size and 3 channels.
	 */
	public void blend(Mat dst, Mat top, ImageSegmentation.BlendMode mode, float opacity) {
		int n = (int) dst.total() * 3;
		byte[] base = new byte[n];
		byte[] over = new byte[n];
		dst.get(0, 0, base);
		top.get(0, 0, over);
		float[] cL = new float[3];
		float[] cR = new float[3];
		float[] res = new float[3];
		for (int i = 0; i < n; i += 3) {
			// BGR bytes to RGB 0..1
			for (int c = 0; c < 3; c++) {
				cL[2 - c] = (base[i + c] & 0xff) / 255f;
				cR[2 - c] = (over[i + c] & 0xff) / 255f;
			}
			mode.blend(cL, cR, res);
			for (int c = 0; c < 3; c++) {
				float v = cL[2 - c] + (res[2 - c] - cL[2 - c]) * opacity;
				base[i + c] = (byte) Math.round(Math.max(0, Math.min(1, v)) * 255);
			}
		}
		dst.put(0, 0, base);
	}

	/**
	 * Normal blend: dst = dst * (1 - m * opacity) + src * m * opacity, where src is the overlay or,
	 * when it is null, the colour, and m the mask value (row by row, 0..1; null = 1 everywhere).
	 */
	public void normal(Mat dst, Color color, Mat overlay, float opacity, float[] mask) {
		int channels = dst.channels();
		int n = (int) dst.total() * channels;
		byte[] base = new byte[n];
		dst.get(0, 0, base);
		byte[] over = null;
		if (overlay != null) {
			over = new byte[n];
			overlay.get(0, 0, over);
		}
		int[] bgr = color == null ? new int[3] : new int[] { color.getBlue(), color.getGreen(), color.getRed() };
		for (int i = 0, p = 0; i < n; i += channels, p++) {
			float m = (mask == null ? 1 : mask[p]) * opacity;
			if (m <= 0) {
				continue;
			}
			for (int c = 0; c < channels && c < 3; c++) {
				int src = over != null ? over[i + c] & 0xff : bgr[c];
				base[i + c] = (byte) Math.round((base[i + c] & 0xff) * (1 - m) + src * m);
			}
		}
		dst.put(0, 0, base);
	}
}
