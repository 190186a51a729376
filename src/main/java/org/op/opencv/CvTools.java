/*
 * Gathers the program's OpenCV Mat handling: allocation, conversion to and from BufferedImage and
 * byte arrays, file reading and writing, resizing, sharpening and side-by-side composition. Each
 * createMat or clone call increments a created counter, and each release of a non-null Mat
 * increments a released counter, so comparing the two counts shows how many Mats are still alive.
 * Several operations log exceptions through JavaApplication and return a fresh clone of the
 * IMGPROCERR error image instead of throwing, while the byte and file readers return null.
 * IMGPROCERR is built once, at class load, from the bundled error JPEG.
 */
package org.op.opencv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UnknownFormatConversionException;

import javax.imageio.ImageIO;

import org.op.opencv.effects.CvImageAdjustments;
import org.op.tools.Counters;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.general.RandomError;
import org.op.tools.misc.ImageTools;
import org.op.tools.misc.ResourceLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.calib3d.Calib3d;
import org.opencv.imgproc.Imgproc;

public class CvTools {

	/**
	 * Counted deep copy; the caller owns it and must release it separately from src.
	 */
	public static Mat clone(final Mat src){
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return src.clone();
	}
	
	/**
	 * cvt is an Imgproc color conversion code. On failure the caller still receives a Mat it must
	 * release, namely a copy of the error image.
	 */
	public static Mat convertColorMode(final Mat src, final int cvt){
		try{
			final Mat dest;
			Imgproc.cvtColor(src, dest = createMat(), cvt);
			return dest;
		} catch(Exception e){
			JavaApplication.log(e);
			return clone(IMGPROCERR);
		}
	}
	
	public static Mat createMat(){
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new Mat();
	}
	
	/**
	 * Zero-filled, unlike the Size-based overload without a scalar, whose pixel contents are left
	 * uninitialised.
	 */
	public static Mat createMat(final int rows, final int cols, final int type){
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return Mat.zeros(rows, cols, type);
	}
	
	public static Mat createMat(final int rows, final int cols, final int type, final Scalar scalar){
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new Mat(rows, cols, type, scalar);
	}
	
	/**
	 * Returns a view that shares src's pixels inside rect, so writing to it changes src;
	 * getSideBySide relies on this.
	 */
	public static Mat createMat(final Mat src, final Rect rect){
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new Mat(src, rect);
	}
	
	public static Mat createMat(final Size size, final int type){
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new Mat(size, type);
	}
	
	public static Mat createMat(final Size size, final int type, final Scalar scalar){
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new Mat(size, type, scalar);
	}
	
	/**
	 * Scales to fit inside the bounds while keeping the aspect ratio. For example, a 400x200
	 * source with 100x100 bounds gives wr 0.25 and hr 0.5, so the width is 100 and the height is
	 * round(200*0.25) = 50. Each side is at least 1.
	 */
	public static Size fitIn(final double srcWidth, final double srcHeight, final double maxWidth, final double maxHeight){
		final double wr = maxWidth/srcWidth, hr = maxHeight/srcHeight;
		if(wr < hr) return new Size(Math.max(1, maxWidth), Math.max(1, Math.round(srcHeight*wr)));
		else return new Size(Math.max(1, Math.round(srcWidth*hr)), Math.max(1, maxHeight));
	}
	
	public static Mat fromBytes(byte[] byteImage){
		return fromBytes(byteImage, Imgcodecs.IMREAD_COLOR);
	}
	
	/**
	 * An undecodable buffer can come back as an empty Mat; null is returned only when an exception
	 * is thrown.
	 */
	public static Mat fromBytes(final byte[] byteImage, final int flag){
		try{
			final MatOfByte mob;
			final Mat mat = Imgcodecs.imdecode(mob = new MatOfByte(byteImage), flag);
			CvTools.release(mob);
			return mat;
		} catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Reads the first channel of each element in row-major order and expects a 32-bit float Mat;
	 * getMask does the reverse.
	 */
	public static float[] getArr(final Mat mat){
		final float[] arr = new float[mat.rows()*mat.cols()];
		int index = 0;
		final float[] value = new float[1];
		for(int i=0;i<mat.rows();i++){
			for(int j=0;j<mat.cols();j++){
				mat.get(i, j, value);
				arr[index++] = value[0];
			}
		}
		return arr;
	}
	
	/**
	 * format is an encoder extension such as ".png"; the native buffer is released once its bytes
	 * are copied out.
	 */
	public static byte[] getBytes(final Mat mat, final String format){
		final MatOfByte mob = new MatOfByte();
		Imgcodecs.imencode(format, mat, mob);
		final byte[] bytes = mob.toArray();
		release(mob);
		return bytes;
	}
	
	/**
	 * If the split fails, the list may be empty or partly filled, and any Mats in it belong to the
	 * caller.
	 */
	public static List<Mat> getChannels(final Mat src){
		final List<Mat> channels = new ArrayList<Mat>();
		try{
			Core.split(src, channels);
		} catch(Exception e){
			JavaApplication.log(e);
		}
		return channels;
	}

	/**
	 * Goes through encoded PNG or BMP bytes instead of copying the raster. On failure it returns a
	 * deep copy, so the shared error image is never handed out.
	 */
	public static BufferedImage getImage(final Mat src){
		try{
			final InputStream imageInputStream;
			final BufferedImage image = ImageIO.read(imageInputStream = getImageInputStream(src));
			imageInputStream.close();
			return image;
		} catch(Exception e){
			JavaApplication.log(e);
			return ImageTools.deepCopy(IMGPROCERR_BI);
		}
	}
	
	/**
	 * Four-channel Mats are encoded as PNG so the alpha channel survives, and others as BMP.
	 * 16-bit input is converted in place, which changes the caller's Mat: a value of 512 becomes
	 * 512/256 = 2.
	 */
	public static InputStream getImageInputStream(final Mat src){
		try{
			final MatOfByte mob = new MatOfByte();
			if(src.channels() == 4){
				if(src.type() == CvType.CV_16UC4) src.convertTo(src, CvType.CV_8UC4, 1f/256f);
				Imgcodecs.imencode(".png", src, mob);
			} else{
				if(src.type() == CvType.CV_16UC3) src.convertTo(src, CvType.CV_8UC3, 1f/256f);
				Imgcodecs.imencode(".bmp", src, mob);
			}
			final byte[] bytes = mob.toArray();
			release(mob);
			return RandomError.makeNull(new ByteArrayInputStream(bytes), 0);
		} catch(Exception e){
			JavaApplication.log(e);
			return null;
		}
	}
	
	/**
	 * Fills a CV_32FC1 Mat row by row from arr, which must hold at least rows*cols values.
	 */
	public static Mat getMask(final float[] arr, final Size size){
		final Mat mat = new Mat(size, CvType.CV_32FC1);
		int index = 0;
		for(int i=0;i<mat.rows();i++){
			for(int j=0;j<mat.cols();j++){
				mat.put(i, j, arr[index++]);
			}
		}
		return mat;
	}
	
	/**
	 * Only the three listed types are copied directly, because their byte layouts already match an
	 * OpenCV Mat. Any other type is first converted to TYPE_3BYTE_BGR, so the result is always a
	 * new Mat or null.
	 */
	public static Mat getMat(final BufferedImage image){
		if(image == null) return null;
		if(image.getType() == BufferedImage.TYPE_3BYTE_BGR){
			return matFromImage(image, CvType.CV_8UC3);
		} else if(image.getType() == BufferedImage.TYPE_BYTE_GRAY){
			return matFromImage(image, CvType.CV_8UC1);
		} else if(image.getType() == BufferedImage.TYPE_4BYTE_ABGR){
			final Mat mat = matFromImage(image, CvType.CV_8UC4);
			// reorder channels from ABGR to BGRA
			final List<Mat> abgr = new ArrayList<Mat>();
			Core.split(mat, abgr);
			final List<Mat> bgra = new ArrayList<Mat>();
			bgra.add(abgr.get(1));
			bgra.add(abgr.get(2));
			bgra.add(abgr.get(3));
			bgra.add(abgr.get(0));
			Core.merge(bgra, mat);
			// bgra holds the same Mats as abgr, so they are released once, through abgr.
			CvTools.release(abgr);
			return mat;
		} else return matFromImage(ImageTools.convert(image, BufferedImage.TYPE_3BYTE_BGR), CvType.CV_8UC3);
	}
	
	/**
	 * Copies the whole raster into a height x width Mat with one put, so the buffer length must
	 * equal rows*cols*channels. An int-packed buffer keeps only the low 8 bits of each int.
	 */
	private static Mat matFromImage(final BufferedImage image, final int cvType){
		try{
			final byte[] bytes;
			final DataBuffer dataBuffer = image.getRaster().getDataBuffer();
			if(dataBuffer instanceof DataBufferInt){
				final int[] ints = ((DataBufferInt) dataBuffer).getData();
				bytes = new byte[ints.length];
				for(int i=0;i<ints.length;i++) bytes[i] = (byte) ints[i];
			} else bytes = ((DataBufferByte) dataBuffer).getData();
			final Mat mat = CvTools.createMat(image.getHeight(), image.getWidth(), cvType);
			mat.put(0, 0, bytes);
			return mat;
		}catch(Exception e){
			JavaApplication.log(e);
			return clone(IMGPROCERR);
		}
	}
	
	/**
	 * Converts integer contour points to the float form that MatOfPoint2f-based APIs take; the
	 * caller releases dst.
	 */
	public static MatOfPoint2f getPoint2f(final MatOfPoint src){
		final MatOfPoint2f dst = new MatOfPoint2f();
		src.convertTo(dst, CvType.CV_32FC2);
		return dst;
	}

	/**
	 * Builds a canvas as large as the bigger input, with the left half taken from mat1's left half
	 * and the right half from mat2's right half. The result has mat1's type, and it is null if
	 * either input is null.
	 */
	public static Mat getSideBySide(final Mat mat1, final Mat mat2){

		if(mat2 == null || mat1 == null) return null;

		final int h1 = mat1.height(), h2 = mat2.height();
		final int w1 = mat1.width(), w2 = mat2.width();
		final double width = Math.max(w2, w1);
		final double height = Math.max(h2, h1);

		try{

			// Detects an odd width so the right half gets the extra column. For width 5: 5/2<<1 =
			// 4 and |4-5| = 1, so it is odd; mat11 is 2 columns wide and mat22 starts at column 2
			// with a width of 3.
			final boolean odd = Math.abs((((int) width)/2<<1) - ((int) width)) != 0;
			final Mat mat = createMat(new Size(width, height), mat1.type());
			mat.setTo(new Scalar(0,0,0));
	
			// left half filled from the left half of mat1, right half from the right half of mat2
			final Mat mat11 = createMat(mat, new Rect(0                      ,0, (int) (width/2d)     , (int) height));
			mat11.setTo(new Scalar(255,0,0));
	
			final Mat mat22 = createMat(mat, new Rect((int) (width/2d),0, (int) (width/2d)+(odd?1:0), (int) height));
			mat22.setTo(new Scalar(0,255,0));
	
			Mat matsub1 = mat1.submat(0,h1,0,w1/2);
			// A source half narrower or shorter than its canvas half is copied and padded with
			// zeros on the bottom and right, because copyTo needs matching sizes.
			if(!mat11.size().equals(matsub1.size())){
				final Mat nmat = clone(matsub1);
				matsub1 = nmat;
				Core.copyMakeBorder(nmat, nmat, 0, Math.abs(mat11.height()-matsub1.height()), 0, Math.abs(mat11.width()-matsub1.width()), Core.BORDER_CONSTANT, new Scalar(0));
			}
	
			Mat matsub2 = mat2.submat(0,h2,(int) (w2/2d),w2);
			if(!mat22.size().equals(matsub2.size())){
				final Mat nmat = clone(matsub2);
				matsub2 = nmat;
				Core.copyMakeBorder(nmat, nmat, 0, Math.abs(mat22.height()-matsub2.height()), 0, Math.abs(mat22.width()-matsub2.width()), Core.BORDER_CONSTANT, new Scalar(0));
			}
	
			matsub1.copyTo(mat11);
			matsub2.copyTo(mat22);
	
			// The canvas keeps its data, because mat11 and mat22 are only views into it.
			release(matsub1);
			release(matsub2);
			release(mat11);
			release(mat22);
			
			return mat;
		} catch(Exception e){
			JavaApplication.log(e);
			return clone(IMGPROCERR);
		}
	}
	
	/**
	 * The file name is also passed to imencode as its extension argument, so the file's suffix
	 * selects the format.
	 */
	public static void imwrite(final String filename, final Mat img){
		final MatOfByte mob = new MatOfByte();
		try {
			Imgcodecs.imencode(filename, img, mob);
			FileTools.writeByteArrayToFile(filename, mob.toArray());
		} catch(IOException ioe){
			JavaApplication.log(ioe);
		} finally {
			release(mob);
		}
	}
	
	public static void imwrite(final String filename, final Mat img, final MatOfInt mo){
		final MatOfByte mob = new MatOfByte();
		try {
			Imgcodecs.imencode(filename, img, mob, mo);
			FileTools.writeByteArrayToFile(filename, mob.toArray());
		} catch(IOException ioe){
			JavaApplication.log(ioe);
		} finally {
			release(mob);
		}
	}
	
	public static boolean isEmpty(Mat mat) {
		return mat == null || mat.rows() == 0 || mat.cols() == 0;
	}
	
	public static Mat loadImage(final String path){
		return loadImage(path, Imgcodecs.IMREAD_COLOR);
	}
	
	/**
	 * A decode that is not CV_8UC3 goes through convertTo into a new Mat, and the decoded Mat is
	 * released. A null decode throws inside the try and yields the error image copy.
	 */
	public static Mat loadImage(final String path, final int flag){
		try{
			Mat mat, nmat;
			if((mat = readImage(path, flag)).type() == CvType.CV_8UC3) return mat;
			nmat = CvTools.createMat(mat.size(), CvType.CV_8UC3);
			mat.convertTo(nmat, CvType.CV_8UC3);
			release(mat);
			return nmat;
		} catch(Exception e){
			JavaApplication.log(e);
			return clone(IMGPROCERR);
		}
	}
	
	public static List<Mat> loadImages(final String[] paths, final int flag){
		final List<Mat> list = new ArrayList<Mat>();
		for(final String path : paths){
			final Mat mat;
			// Unreadable files and empty decodes are skipped, so the list can be shorter than paths.
			if(!isEmpty(mat = readImage(path, flag))) list.add(mat);
		}
		return list;
	}
	
	public static void mergeAndReleaseChannels(final List<Mat> channels, final Mat dest){
		Core.merge(channels, dest);
		release(channels);
	}
	
	public static Mat readImage(final String filename){
		return readImage(filename, Imgcodecs.IMREAD_COLOR);
	}
	
	/**
	 * Returns null on any failure. The finally block releases the byte buffer in every case, and
	 * release ignores null.
	 */
	public static Mat readImage(final String filename, final int format){
		MatOfByte mob = null;
		try{
			return Imgcodecs.imdecode(mob = new MatOfByte(FileTools.readByteArrayFromFile(filename)), format);
		} catch(Exception e){
			return null;
		} finally {
			release(mob);
		}
	}
	
	/**
	 * Swallows any exception, including one from a null collection. List arguments resolve to the
	 * overload below instead.
	 */
	public static void release(final Collection<Mat> list){
		try{
			for(final Mat mat : list) CvTools.release(mat);
		} catch(Exception e){
		}
	}
	
	public static void release(final List<Mat> list){
		if(list != null) for(final Mat mat : list) CvTools.release(mat);
	}
	
	public static void release(final Mat mat){
		if(mat != null){
			mat.release();
			Counters.inc(Counters.COUNT_MAT_RELEASED);
		}
	}
	
	public static Mat resize(final Mat mat, final Size size){
		return resize(mat, size, false);
	}
	
	/**
	 * The caller always owns the result. An empty input, or one already at the rounded target
	 * size, returns a clone rather than the same Mat; null input returns null.
	 */
	public static Mat resize(Mat mat, final Size size, final boolean sharpen){
		try{
			if(mat == null || mat.width() == 0 || mat.height() == 0 || mat.width() == Math.round(size.width) && mat.height() == Math.round(size.height)) return mat == null ? null : clone(mat);
			final Mat src = mat;
			if(sharpen) mat = sharpenUSM(mat);
			final Mat mat1 = createMat();
			// INTER_AREA is used only when both sides shrink, and INTER_CUBIC for any enlargement
			// or mixed change.
			Imgproc.resize(mat, mat1, size, 0, 0, size.height < mat.height() && size.width < mat.width() ? Imgproc.INTER_AREA : Imgproc.INTER_CUBIC);
			// Releases only the sharpened intermediate Mat, never the caller's input.
			if(mat != src) release(mat);
			return mat1;
		} catch(Exception e){
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}
	
	public static void saveImg(final Mat mat, final File file){
		try {
			final String path = file.getAbsolutePath();
			final String ext;
			// "jpg" is written at JPEG quality 100 and "png" with default settings. Anything else,
			// including "jpeg", throws, and the exception is logged by the catch below.
			if((ext = FileTools.getExtension(path).toLowerCase()).equals("jpg")){
				final MatOfInt mo = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100);
				imwrite(path, mat, mo);
				CvTools.release(mo);
			} else if(ext.equals("png")){
				imwrite(path, mat);
			} else throw new UnknownFormatConversionException("Cannot save "+path+". Must be png or jpg");
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}
	
	public static void saveImg(Mat mat, final String path){
		saveImg(mat, new File(path));
	}
	
	public static Mat sharpenUSM(final Mat mat){
		return sharpenUSM(mat, 1.4d);
	}
	
	/**
	 * Unsharp mask that returns amount*mat + (1-amount)*blur. With the default of 1.4, that is
	 * 1.4*original - 0.4*blur, where the blur has sigma 3 and a kernel size derived from the
	 * sigma. On failure it returns mat itself, not a copy.
	 */
	public static Mat sharpenUSM(final Mat mat, final double amount){
		try{
			final Mat mat1 = createMat();
			Imgproc.GaussianBlur(mat, mat1, new Size(0, 0), 3);
			Core.addWeighted(mat, amount, mat1, 1.0d-amount, 0d, mat1);
			return mat1;
		} catch(Exception e){
			JavaApplication.log(e);
			return mat;
		}
	}
	
	/**
	 * The caller owns the returned Mat; cameraMatrix and distCoeffs are only read.
	 */
	public static Mat undistort(final Mat mat, final Mat cameraMatrix, final Mat distCoeffs){
		try{
			final Mat undist = createMat();
			Calib3d.undistort(mat, undist, cameraMatrix, distCoeffs);
			return undist;
		} catch(Exception e){
			JavaApplication.log(e);
			return clone(IMGPROCERR);
		}
	}
	
	public static final String[] SUPPORTED_IMAGE_EXTENSIONS_LOWERCASE = new String[]{"jpg", "jpeg", "png", "bmp", "tif", "tiff"};

	/**
	 * IMGPROCERR_BI must stay declared before IMGPROCERR, because static initialisers run in order
	 * and getMat reads it.
	 */
	public static final BufferedImage IMGPROCERR_BI = ResourceLoader.getImage(CvImageAdjustments.class.getResourceAsStream("/org/op/opencv/res/img_proc_err.jpg"));
	public static final Mat IMGPROCERR = getMat(IMGPROCERR_BI);

}
