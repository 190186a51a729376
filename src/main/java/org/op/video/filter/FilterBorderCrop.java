package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.tools.general.RandomError;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class FilterBorderCrop extends FilterBase {

    public FilterBorderCrop(JobPart jobPart) {
	super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
	return "";
    }

    @Override
    public void process(Image2Process i2pImage) {
	if (CvTools.isEmpty(i2pImage.getMat())) {
	    return;
	}
	double errorProbability = 0;
	RandomError.exception(errorProbability);
	i2pImage = RandomError.makeNull(i2pImage, errorProbability);
	// resize
	Size size = (Size) i2pImage.getMeta().get("cropsize");
	Mat cImage = i2pImage.getMat();
	// Acts only when a target size is stored in the meta under cropsize and differs from the
	// frame; otherwise the frame passes unchanged.
	if (size != null && (size.width != cImage.width() || size.height != cImage.height())) {

	    // Stores the incoming frame size under the same key, replacing the target size read above.
	    i2pImage.getMeta().put("cropsize", new Size(cImage.width(), cImage.height()));
	    Mat dst = CvTools.createMat((int) size.width, (int) size.height, cImage.type());
	    // Half the size difference goes on each side, e.g. target width 1920 and frame width 1280
	    // gives 320; the value is negative when the target is smaller.
	    int left = (int) ((size.width - cImage.width()) / 2d);
	    int top = (int) ((size.height - cImage.height()) / 2d);
	    // When one axis grows and the other shrinks, the shrinking axis is cropped to its centered
	    // target first and its offset set to zero, so copyMakeBorder gets no negative border.
	    if (size.width > cImage.width() && size.height < cImage.height()) {
		cImage = cImage.submat(new Rect(0, -top, cImage.width(), (int) size.height));
		top = 0;
	    }
	    if (size.height > cImage.height() && size.width < cImage.width()) {
		cImage = cImage.submat(new Rect(-left, 0, (int) size.width, cImage.height()));
		left = 0;
	    }
	    if (size.width > cImage.width() || size.height > cImage.height()) {
		// An odd difference puts the extra row or column at the bottom or right.
		Core.copyMakeBorder(cImage, dst, top, (int) size.height - cImage.height() - top, left,
			(int) size.width - cImage.width() - left, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
	    } else {
		// Here both target dimensions fit in the frame, so both offsets are zero or negative and
		// the negated values give a centered window.
		Mat submat = cImage.submat(new Rect(-left, -top, (int) size.width, (int) size.height));
		CvTools.release(dst);
		submat.copyTo(dst);
	    }
	    i2pImage.setMat(dst);
	}
    }
}
