/*
 * Shows images in Swing windows and draws OpenCV keypoints and matches onto new Mats. The show
 * methods each open a separate packed JFrame holding the image in a JLabel, and they log failures
 * rather than throw them. The drawing methods allocate their output through CvTools.createMat, so
 * the caller owns the returned Mat and must release it.
 */
package org.op.opencv;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.op.tools.app.JavaApplication;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Scalar;
import org.opencv.features2d.Features2d;
import org.opencv.imgcodecs.Imgcodecs;

public class CvDrawing {

	/**
	 * Opens a new window sized to the image; one window is created per call.
	 */
	public static void show(final BufferedImage image){
		try{
			final JFrame frame;
			(frame = new JFrame()).getContentPane().add(new JLabel(new ImageIcon(image)));
			frame.pack();
			frame.setVisible(true);
		} catch(Exception e){
			JavaApplication.log(e);
		}
	}
	
	/**
	 * Encodes the Mat to JPEG bytes and decodes them with ImageIO, so the window shows a lossy
	 * copy. The native byte buffer is released before decoding because only the Java byte array is
	 * needed after that.
	 */
	public static void showMat(final Mat mat){
		final MatOfByte mob = new MatOfByte();
		Imgcodecs.imencode(".jpg", mat, mob);
		final byte[] bs = mob.toArray();
		CvTools.release(mob);
		try{
			final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bs));
			final JFrame frame;
			(frame = new JFrame()).getContentPane().add(new JLabel(new ImageIcon(image)));
			frame.pack();
			frame.setVisible(true);
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	public static final Scalar RED = new Scalar(255,0,0), GREEN = new Scalar(0,255,0);
	
	public Mat drawFeatures(final Mat img, final MatOfKeyPoint mokp){
		final Mat mat = CvTools.createMat();
		// The default drawing mode allocates the output and marks each keypoint with a small
		// circle.
		Features2d.drawKeypoints(img, mokp, mat, new Scalar(255,159,10), Features2d.DrawMatchesFlags_DEFAULT);
		return mat;
	}
	
	public Mat drawMatches(final Mat img, final MatOfKeyPoint mokp, final Mat img2, final MatOfKeyPoint mokp2, final MatOfDMatch mdm){
		Mat mat = CvTools.createMat();
		MatOfByte mask = new MatOfByte();
		// Unmatched keypoints are not drawn. The empty mask lets every match be drawn.
		Features2d.drawMatches(img, mokp, img2, mokp2, mdm, mat, GREEN, RED, mask, Features2d.DrawMatchesFlags_NOT_DRAW_SINGLE_POINTS);
		return mat;
	}

}
