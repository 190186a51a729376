/*
 * Writes frames through a new CodecJpg made on each getCodec() call, with XMP metadata off and
 * quality taken from getQuality().
 */
package org.op.video.job.codec;

public class OutputCodecVideoAsFramesJpg extends OutputCodecVideoAsFrames {

	@Override
	protected OutputCodecPhoto getCodec() {
		CodecJpg codec = new CodecJpg();
		codec.setXmpMetadataEnabled(false);
		codec.setQuality(getQuality());
		return codec;
	}
}
