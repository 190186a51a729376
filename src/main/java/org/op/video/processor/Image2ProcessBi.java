package org.op.video.processor;

import java.awt.image.BufferedImage;

import org.op.video.job.CutSection;
import org.op.video.job.Job;

/**
 * A frame as read from ffmpeg, still a BufferedImage; QpVideoFramesConverterBiToMat turns it into
 * an {@link Image2Process} with a Mat.
 */
public class Image2ProcessBi extends Image2Process {

	private final BufferedImage bimg;

	public Image2ProcessBi(int index, int frameIndex, BufferedImage bimg, Job job, CutSection cutSection) {
		super(index, frameIndex, null, job, cutSection);
		this.bimg = bimg;
	}

	public BufferedImage getBimg() {
		return bimg;
	}
}
