package org.op.opencv.wb;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class WhiteBalanceCalculator {

	/**
	 * Returns {b shift, a shift}: how far the Lab b and a means move when each BGR channel is
	 * scaled toward the grayscale mean. Any exception is logged and yields {0,0}.
	 */
	public static int[] calcAutoWhiteBalance(Mat source) {

	    try {
			// the mean of the grayscale image is the target brightness for every channel
	    	Mat grayImage = CvTools.convertColorMode(source, Imgproc.COLOR_BGR2GRAY);

	    	Scalar meanScalar = Core.mean(grayImage);
	    	double l_channel = meanScalar.val[0];

	    	// scale each colour channel so that its mean matches the target brightness
	    	List<Mat> channels = new ArrayList<Mat>();
            Core.split(source, channels);
            // Only channels 0 to 2 are read and scaled, so source needs at least three channels,
            // in the BGR order the conversions assume.
            for (int i = 0 ; i < 3 ; i++) {
    	    	Scalar mean = Core.mean(channels.get(i));
    	    	// Example: gray mean 120 and channel mean 100 give a factor of 1.2.
    	    	double adjust = l_channel / mean.val[0];
            	Core.multiply(channels.get(i), new Scalar(adjust), channels.get(i));
            }
            Mat result = CvTools.createMat();
            Core.merge(channels , result);
            CvTools.release(grayImage);
            CvTools.release(channels);

	    	// difference of the b and a means between the balanced and the original image
            double[] before_lab = channelMeans(source);
            double[] after_lab = channelMeans(result);
	        CvTools.release(result);

	        // The b difference comes first, then a; the int cast truncates toward zero.
	        return new int[]{(int) (after_lab[2] - before_lab[2]), (int) (after_lab[1] - before_lab[1])};

	    }
	    catch (Exception e) {
	    	JavaApplication.log(e);
	    	return new int[]{0,0};
	    }
	}


	private static double[] channelMeans(Mat src_base) {
	    // convert to Lab
	    Mat lab_base = CvTools.convertColorMode(src_base, Imgproc.COLOR_BGR2Lab);
        List<Mat> channels = new ArrayList<Mat>();
        Core.split(lab_base, channels);
        double[] result = new double[3];
        // 0 = L, 1 = a, 2 = b
        for (int i = 0; i < 3; i++) {
        	Scalar mean = Core.mean(channels.get(i));
        	result[i] = mean.val[0];
        	// Each split channel is released as soon as its mean is read.
        	CvTools.release(channels.get(i));
        }
        CvTools.release(lab_base);
        CvTools.release(channels);
        return result;
	}

}
