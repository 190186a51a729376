package org.op.video.processor;

import java.io.File;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.processor.image.ImageReader;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Exports a still image job: reads the image, runs the filters and writes it with the photo codec
 * at the output size.
 */
public class ImageProcessor {

	private final Job job;
	private final List<FilterBase> filters;

	public ImageProcessor(Job job, List<FilterBase> filters) {
		this.job = job;
		this.filters = filters;
	}

	/**
	 * @param export whether this is the user's export, which runs the post-process hook
	 * @return whether the image was written
	 */
	public boolean process(boolean export) {
		Mat mat = null;
		try {
			Image2Process i2p = new ImageReader().read(job);
			if (CvTools.isEmpty(i2p.getMat())) {
				JavaApplication.log("Cannot read image: " + job.getFileName());
				return false;
			}
			new QpImageFilterer(null, 1, VideoProcessor.getExportFilters(job, filters)).filter(i2p);

			OutputSettings out = job.getOutputSettings();
			Size size = new Size(out.getOutWidth(), out.getOutHeight());
			if (out.isPhotoSwitchWidthAndHeight()) {
				size = new Size(size.height, size.width);
			}
			mat = new VideoFrameResizer().resize(job, i2p.getMat(), size);

			OutputCodecPhoto codec = (OutputCodecPhoto) out.getOutCodec();
			String file = out.getOutputFile(true);
			codec.doWrite(job, mat, file);
			if (!new File(file).isFile()) {
				JavaApplication.log("Image not written: " + file);
				return false;
			}
			out.setWrittenOutputFile(codec.getFileExtension(), file);
			out.setWrittenOutputSize(size);
			if (export) {
				out.postProcess();
			}
			return true;
		} catch (Exception e) {
			JavaApplication.log(e);
			return false;
		} finally {
			CvTools.release(mat);
		}
	}
}
