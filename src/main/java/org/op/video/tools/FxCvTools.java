/*
 * Converts images between OpenCV Mat, JavaFX Image and AWT BufferedImage, and converts AWT colors
 * and fonts to JavaFX ones. A Mat becomes an Image through the input stream from CvTools, and an
 * Image becomes a Mat through a BufferedImage. Failures are logged and give back errorImage or
 * CvTools.clone of IMGPROCERR instead of throwing.
 */
package org.op.video.tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class FxCvTools {
	private static final Image	errorImage	= getImage(CvTools.IMGPROCERR);

	public static BufferedImage getBufferedImage(Mat mat) {
		Image image = getImage(mat);
		return SwingFXUtils.fromFXImage(image, null);
	}


	public static javafx.scene.paint.Color getFxColorFromAwt(java.awt.Color color) {
		// AWT channels run from 0 to 255 and JavaFX channels from 0.0 to 1.0, so 255 maps to 1.0
		// and 128 maps to about 0.502.
		return new javafx.scene.paint.Color(color.getRed() / 255d, color.getGreen() / 255d, color.getBlue() / 255d, color.getAlpha() / 255d);
	}

	public static Font getFxFontFromAwt(java.awt.Font font) {
		FontWeight weight = FontWeight.NORMAL;
		if (font.isBold())
			weight = FontWeight.BOLD;
		FontPosture pos = FontPosture.REGULAR;
		if (font.isItalic())
			pos = FontPosture.ITALIC;
		// The integer AWT point size becomes the JavaFX size; bold and italic are the only styles
		// carried over.
		return Font.font(font.getFamily(), weight, pos, font.getSize());
	}

	public static Image getImage(byte[] buffer) {
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(buffer);
			return new Image(bi);
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		// Reached only when building the stream or the Image throws, after the cause has been
		// logged.
		return errorImage;
	}

	public static Image getImage(Mat m) {
		if (m == null) {
			JavaApplication.log("m==null");
			return errorImage;
		}
		InputStream imageInputStream = CvTools.getImageInputStream(m);
		if (imageInputStream == null) {
			JavaApplication.log("imageInputStream==null");
			return errorImage;
		}

		Image i = new Image(imageInputStream);
		try {
			// The stream is closed once the Image is built; a failure to close it is ignored.
			imageInputStream.close();
		} catch (IOException e) {
		}
		return i;
	}

	public static Mat getMat(Image img) {
		try {
			// fromFXImage(Image, BufferedImage)
			BufferedImage bf = SwingFXUtils.fromFXImage(img, null);
			return CvTools.getMat(bf);
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(CvTools.IMGPROCERR);
		}
	}

	/**
	 * The Mat is rows by columns, so pixel (i, j)
	 * goes to row j, column i. Alpha is dropped.
	 */
	@Deprecated
	public static Mat getMat_OLD(Image img) {
		try {
			// Fractional sizes are cut down by the int cast.
			int width = (int) img.getWidth();
			int height = (int) img.getHeight();

			PixelReader pixelReader = img.getPixelReader();
			Mat m = CvTools.createMat(height, width, CvType.CV_8UC3);

			// copie pixel par pixel, en ordre BGR
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					Color color = pixelReader.getColor(i, j);
					// A channel of 1.0 gives 255, which the byte cast stores as -1 and OpenCV
					// reads back as unsigned 255.
					byte[] data = new byte[] {
							(byte) (color.getBlue() * 255),
							(byte) (color.getGreen() * 255),
							(byte) (color.getRed() * 255),
					};
					m.put(j, i, data);
				}
			}
			return m;
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(CvTools.IMGPROCERR);
		}
	}

}
