package org.op.tools.misc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * BufferedImage help.
 */
public class ImageTools {

	public static BufferedImage deepCopy(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		return new BufferedImage(cm, bi.copyData(bi.getRaster().createCompatibleWritableRaster()), cm.isAlphaPremultiplied(), null);
	}

	/** A new image of the given type (e.g. TYPE_3BYTE_BGR) with the content drawn into it. */
	public static BufferedImage convert(BufferedImage image, int type) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}

	public static void savePng(BufferedImage image, String file) throws IOException {
		ImageIO.write(image, "png", new File(file));
	}

	/** JPEG has no alpha: other types are converted to TYPE_3BYTE_BGR first. */
	public static void saveJpeg(BufferedImage image, String file) throws IOException {
		if (image.getType() != BufferedImage.TYPE_3BYTE_BGR && image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			image = convert(image, BufferedImage.TYPE_3BYTE_BGR);
		}
		ImageIO.write(image, "jpg", new File(file));
	}
}
