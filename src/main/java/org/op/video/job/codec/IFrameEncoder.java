package org.op.video.job.codec;

import org.opencv.core.Mat;

/**
 * Encodes frames for ffmpeg's image2pipe input. Used by several threads at once.
 */
public interface IFrameEncoder {

	/** The encoded frame */
	public byte[] getData(Mat frame);

	/** The -vcodec of the piped input, matching getData */
	public String getVCodec();
}
