/*
 * Test helpers: importVideo makes a 2-second clip with TestMedia.video and imports it through
 * JobFactory with the given persistor, which tests pass as null when nothing is to be stored.
 * changeSettings moves every filter group, the output settings and the interlace flag of that job
 * away from their defaults, turning each group on where it has an enabled flag, so a copy or save
 * that loses any one group shows up as a difference.
 */
package org.op.video.job;

import java.awt.Color;
import java.io.File;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.jobparts.JobParts;

/** A video job imported from test media, and a job setting changed in every group. */
public class JobTestData {

	public static Job importVideo(File dir, String name, IJobPersistor persistor) throws Exception {
		return JobFactory.getJob(TestMedia.video(dir, name, 2, false).getAbsolutePath(), persistor);
	}

	/** Sets every group of a video job's settings away from its defaults */
	public static void changeSettings(Job job) {
		// All changes go through the job's own parts, so they land on the job passed in and
		// nothing new is created apart from the text overlay.
		JobParts jp = job.getJobParts();
		jp.getColor().setEnabled(true);
		jp.getColor().setSaturation(1.5);
		jp.getColor().setExposure(0.5);
		jp.getColor().setTemp(10);
		jp.getColor().setTint(-5);
		jp.getColor().setShadowRecovery(20);
		jp.getColor().setHighlightRecovery(15);
		jp.getColor().setLevels(0.1, 0.5, 0.9);
		jp.getColor().setBlackPoint(10);
		jp.getColor().setWhitePoint(240);
		jp.getColor().setVignette(30);
		jp.getColor().setShadowColor(Color.red);
		jp.getColor().setShadowColorStrength(40);
		jp.getColor().setHighlightColor(Color.blue);
		jp.getColor().setHighlightColorStrength(20);
		jp.getFisheye().setEnabled(true);
		jp.getFisheye().setStrength(0.7);
		jp.getNoise().setEnabled(true);
		jp.getNoise().setStrength(33);
		jp.getNoise().setMultiFrames(true);
		jp.getRotateCrop().setEnabled(true);
		jp.getRotateCrop().setAngle(90);
		jp.getRotateCrop().setAspect(1, 1);
		jp.getRotateCrop().setCropRect(new Rectangle4d(0.25, 0.1, 0.6, 0.8));
		jp.getRotateCrop().setFlipH(true);
		jp.getSpeed().setEnabled(true);
		jp.getSpeed().setSpeed(2);
		jp.getShake().setEnabled(true);
		jp.getShake().setSensitivity(0.3);
		jp.getShake().setSmoothNrFrames(12);
		jp.getShake().setAdaptiveCrop(true);
		jp.getSharpen().setEnabled(true);
		jp.getSharpen().setStrength(0.4);
		jp.getFlicker().setEnabled(true);
		jp.getFlicker().setWindow(5);
		jp.getFlicker().setThreshold(20);
		jp.getEffect().setEnabled(true);
		jp.getEffect().setEffectName("fx");
		jp.getEffect().setOpacity(0.6);
		jp.getEffect().setBlendMode(2);
		jp.getWatermark().setEnabled(true);
		jp.getWatermark().setAlpha(0.5);
		jp.getWatermark().setSize(0.2);
		jp.getWatermark().sethAlign(1);
		jp.getWatermark().setvAlign(2);
		jp.getWatermark().setWatermarkId(3);
		jp.getText().setEnabled(true);
		// The text gets colors and a stroke of its own so that a copy of the overlay has more than
		// its string to match.
		FormattedText text = new FormattedText(job, "hello");
		text.setColorText(Color.green);
		text.setColorStroke(Color.red);
		text.setStroke(true);
		jp.getText().add(new TextOverlay(job, text, 2, 20));
		jp.getRoundedCorners().setEnabled(true);
		jp.getRoundedCorners().setRadius(12);
		jp.getRoundedCorners().setColor(Color.yellow);
		jp.getTiltShift().setEnabled(true);
		jp.getTiltShift().setX(0.4);
		jp.getTiltShift().setY(0.6);
		jp.getTiltShift().setSize(0.2);
		jp.getTiltShift().setStrength(10);
		jp.getTiltShift().setAlpha(45);
		jp.getTiltShift().setHiQuality(true);
		jp.getTiltShift().setZoom(true);
		// The output values all differ from an imported clip's defaults: WebM instead of H.264,
		// 12.5 fps instead of 25, 160x100 instead of 320x240, with audio removed and volume
		// halved.
		OutputSettings os = job.getOutputSettings();
		os.setRemoveAudio(true);
		os.setAudioVolume(0.5);
		os.setOutCodec(new CodecWebm());
		os.setQuality(60);
		os.setOutFps(12.5);
		os.setOutSize(160, 100);
		// Metadata is enabled and every field is filled so each one takes part in comparisons.
		os.getMeta().setEnabled(true);
		os.getMeta().setArtist("artist");
		os.getMeta().setTitle("title");
		os.getMeta().setComment("comment");
		os.getMeta().setCopyright("copyright");
		job.setInterlaced(true);
	}
}
