/*
 * Writes frames as separate files through a new CodecPng created on each getCodec() call.
 */
package org.op.video.job.codec;

public class OutputCodecVideoAsFramesPng extends OutputCodecVideoAsFrames {

	@Override
	protected OutputCodecPhoto getCodec() {
		return new CodecPng();
	}
}
