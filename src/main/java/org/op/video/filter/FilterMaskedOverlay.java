package org.op.video.filter;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.job.jobparts.JobPartMaskedOverlay.ResizeCache;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Puts the part's overlay (a video frame or an image file) over the frame through the part's mask:
 * where the mask is 1 the overlay shows, where it is 0 the frame.
 */
public class FilterMaskedOverlay extends FilterBase {

	private static final String computingTimeLabel = JavaApplication.getLabel("ctoverlay");

	/**
	 * The image file loaded last, and its path.
	 */
	private Mat fileOverlay = null;
	private String fileOverlayPath = null;

	public FilterMaskedOverlay(JobPartMaskedOverlay jobPart) {
		super(jobPart);
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {
		JobPartMaskedOverlay part = image2Process.getJobParts().getMaskedOverlay();
		Mat mat = image2Process.getMat();
		if (!part.isEnabled() || CvTools.isEmpty(mat)) {
			return;
		}
		float[] mask = part.getMask();
		if (mask == null || mask.length == 0) {
			return;
		}

		Mat overlay = getOverlay(part);
		if (overlay == null) {
			return;
		}

		Size size = mat.size();
		ResizeCache cache;
		synchronized (part) {
			cache = part.getResizeCache(size);
			if (cache.getResizedOverlay() == null) {
				cache.setResizedOverlay(CvTools.resize(overlay, size));
			}
			if (cache.getResizedMask() == null) {
				Size maskBase = image2Process.getJob().getOriginalSize();
				cache.setResizedMask(resizeMask(mask, maskBase != null ? maskBase : overlay.size(), size));
			}
		}
		new ImageBlending().normal(mat, null, cache.getResizedOverlay(), 1.0f, cache.getResizedMask());
	}

	/**
	 * The overlay image file when one is set, otherwise the part's overlay frame; null if neither
	 * is usable.
	 */
	private Mat getOverlay(JobPartMaskedOverlay part) {
		String path = part.getOverlayFromFile();
		if (path != null && !path.isEmpty() && new File(path).exists()) {
			if (!path.equals(fileOverlayPath)) {
				CvTools.release(fileOverlay);
				fileOverlay = CvTools.readImage(path);
				fileOverlayPath = path;
			}
			return CvTools.isEmpty(fileOverlay) ? null : fileOverlay;
		}
		if (part.hasValidData()) {
			return part.getOverlay();
		}
		return null;
	}

	/**
	 * The stored mask is either at the job's original size or fitted into MAX_MASK_SIZE; returns it at
	 * the frame size.
	 */
	private static float[] resizeMask(float[] mask, Size fullSize, Size size) {
		Size maskSize = fullSize;
		if (mask.length != (int) (fullSize.width * fullSize.height)) {
			maskSize = CvTools.fitIn(fullSize.width, fullSize.height, JobPartMaskedOverlay.MAX_MASK_SIZE,
					JobPartMaskedOverlay.MAX_MASK_SIZE);
		}
		MaskMaker maskMaker = new MaskMaker();
		Mat maskMat = maskMaker.getMask(mask, (int) maskSize.width, (int) maskSize.height);
		Mat resized = CvTools.resize(maskMat, size);
		float[] result = maskMaker.getMask(resized);
		CvTools.release(maskMat);
		CvTools.release(resized);
		return result;
	}
}
