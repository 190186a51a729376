/*
 * Provides named clipboards for job settings, each created once per id and reused. Copying filters
 * the caller's SettingsCopyChoice and copies the selected groups from a source into a fresh dummy
 * job. Pasting later copies the same groups from that dummy into a destination job. Both
 * directions share the seven-argument copySettings, and paste reuses the choice saved at copy
 * time. A copy must therefore come first; before it, or after a failed copy, paste does nothing.
 */
package org.op.video.job.copypaste;

import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;

public class SettingsClipboard {

	/**
	 * These public ids name separate clipboards, so copying under one id does not affect another.
	 * Any other string passed to getInstance gets its own clipboard as well.
	 */
	public static String ID_UI = "ui";

	public static String ID_UNDOREDO = "undoredo";

	public static String ID_PRESETS = "presets";

	/**
	 * Maps each id to its clipboard, filled lazily by getInstance.
	 */
	private static HashMap<String, SettingsClipboard> instances = new HashMap<>();

	/**
	 * Synchronized so that two threads asking for the same new id share one instance. Every later
	 * call with that id returns the same object.
	 */
	public static synchronized SettingsClipboard getInstance(String id) {
		if (instances.get(id) == null) {
			instances.put(id, new SettingsClipboard());
		}
		return instances.get(id);
	}

	/**
	 * Holds the choice from the last copy. Copy stores the caller's own object and edits its flags
	 * in place, so the caller sees the filtered flags too.
	 */
	private SettingsCopyChoice choice = new SettingsCopyChoice();

	/**
	 * Stays null until a copy succeeds, and is reset to null when a copy throws. hasCopy() and
	 * pasteSettings() test it.
	 */
	private Job copiedJob = null;

	private SettingsClipboard() {
	}

	/**
	 * Takes parts, output settings, job and the image flag all from the one source job.
	 */
	public void copySettings(Job src, SettingsCopyChoice choice) {
		copySettings(src.getJobParts(), src.getOutputSettings(), src, src.isImage(), choice);
	}

	/**
	 * Copies only the groups flagged in choice. Each of the three sections runs only when both its
	 * source and its destination are non-null; otherwise that section is skipped silently.
	 */
	public void copySettings(JobParts src, JobParts dest, OutputSettings srcOutputSettings,
							 OutputSettings destOutputSettings, Job srcJob, Job destJob, SettingsCopyChoice choice) {
		if (src != null && dest != null) {
			// Every color group also copies the color part's enabled flag. Pasting any single
			// color group therefore switches the destination's whole color part on or off to match
			// the source.
			if (choice.colorLevels) {
				dest.getColor().setEnabled(src.getColor().isEnabled());
				dest.getColor().setLevels(src.getColor().getLevelsLow(), src.getColor().getLevelsMid(), src.getColor().getLevelsHigh());
				dest.getColor().setBlackPoint(src.getColor().getBlackPoint());
				dest.getColor().setWhitePoint(src.getColor().getWhitePoint());
			}
			if (choice.colorExp) {
				dest.getColor().setEnabled(src.getColor().isEnabled());
				dest.getColor().setExposure(src.getColor().getExposure());
				dest.getColor().setShadowRecovery(src.getColor().getShadowRecovery());
				dest.getColor().setHighlightRecovery(src.getColor().getHighlightRecovery());
			}
			if (choice.colorSat) {
				dest.getColor().setEnabled(src.getColor().isEnabled());
				dest.getColor().setSaturation(src.getColor().getSaturation());
			}
			if (choice.colorVignette) {
				dest.getColor().setEnabled(src.getColor().isEnabled());
				dest.getColor().setVignette(src.getColor().getVignette());
			}
			if (choice.colorWb) {
				dest.getColor().setEnabled(src.getColor().isEnabled());
				dest.getColor().setTemp(src.getColor().getTemp());
				dest.getColor().setTint(src.getColor().getTint());
			}
			if (choice.colorShadHlCol) {
				dest.getColor().setEnabled(src.getColor().isEnabled());
				dest.getColor().setShadowColor(src.getColor().getShadowColor());
				dest.getColor().setShadowColorStrength(src.getColor().getShadowColorStrength());
				dest.getColor().setHighlightColor(src.getColor().getHighlightColor());
				dest.getColor().setHighlightColorStrength(src.getColor().getHighlightColorStrength());

			}
			if (choice.fisheye) {
				dest.getFisheye().setEnabled(src.getFisheye().isEnabled());
				dest.getFisheye().setCamera(src.getFisheye().getCamera());
				dest.getFisheye().setStrength(src.getFisheye().getStrength());
			}
			if (choice.noise) {
				dest.getNoise().setEnabled(src.getNoise().isEnabled());
				dest.getNoise().setStrength(src.getNoise().getStrength());
				dest.getNoise().setDenoiseDevice(src.getNoise().getDenoiseDevice());
				dest.getNoise().setMultiFrames(src.getNoise().isMultiFrames());
			}
			if (choice.rotCrop) {
				JobPartRotate psrc = src.getRotateCrop();
				JobPartRotate pdest = dest.getRotateCrop();
				pdest.setEnabled(psrc.isEnabled());
				pdest.setAngle(psrc.getAngle());
				// Aspect first, so the pasted crop is not reshaped by the target's old aspect.
				pdest.setAspect(psrc.getAspectW(), psrc.getAspectH());
				pdest.setAspectRatioLocked(psrc.isAspectRatioLocked());
				pdest.setCropRect(psrc.getCropRect());
				pdest.setFlipH(psrc.isFlipH());
				pdest.setFlipV(psrc.isFlipV());
			}
			if (choice.speed) {
				dest.getSpeed().setEnabled(src.getSpeed().isEnabled());
				dest.getSpeed().setSpeed(src.getSpeed().getSpeed());
			}
			if (choice.shake) {
				dest.getShake().setEnabled(src.getShake().isEnabled());
				dest.getShake().setAdaptiveCrop(src.getShake().isAdaptiveCrop());
				dest.getShake().setSensitivity(src.getShake().getSensitivity());
				dest.getShake().setSmoothNrFrames(src.getShake().getSmoothNrFrames());
			}
			if (choice.sharp) {
				dest.getSharpen().setEnabled(src.getSharpen().isEnabled());
				dest.getSharpen().setStrength(src.getSharpen().getStrength());
			}
			if (choice.flicker) {
				dest.getFlicker().setEnabled(src.getFlicker().isEnabled());
				dest.getFlicker().setWindow(src.getFlicker().getWindow());
				dest.getFlicker().setThreshold(src.getFlicker().getThreshold());
			}
			if (choice.effect) {
				dest.getEffect().setEnabled(src.getEffect().isEnabled());
				dest.getEffect().setEffectName(src.getEffect().getEffectName());
				dest.getEffect().setOpacity(src.getEffect().getOpacity());
				dest.getEffect().setBlendMode(src.getEffect().getBlendMode());
			}
			if (choice.watermark) {
				JobPartWatermark pdest = dest.getWatermark();
				JobPartWatermark psrc = src.getWatermark();
				pdest.setEnabled(psrc.isEnabled());
				pdest.setAlpha(psrc.getAlpha());
				pdest.sethAlign(psrc.gethAlign());
				pdest.setvAlign(psrc.getvAlign());
				pdest.setSize(psrc.getSize());
				pdest.setWatermarkId(psrc.getWatermarkId());
			}
			// Overlays are appended, not swapped in, so pasting text twice leaves two copies of
			// each overlay. Each copy is bound to the destination job. For an image destination
			// its range is forced to frames 0 to 1.
			if (choice.text) {
				dest.getText().setEnabled(src.getText().isEnabled());
				for (TextOverlay to : src.getText().getTextList()) {
					TextOverlay t = new TextOverlay(dest.job);
					t.copyFrom(to);
					if (dest.job.isImage()) {
						t.setStartFrame(0);
						t.setEndFrame(1);
					}
					dest.getText().add(t);
				}
			}
			if (choice.roundedCorners) {
				dest.getRoundedCorners().setEnabled(src.getRoundedCorners().isEnabled());
				dest.getRoundedCorners().setRadius(src.getRoundedCorners().getRadius());
				dest.getRoundedCorners().setColor(src.getRoundedCorners().getColor());
			}
			if (choice.tiltShift) {
				dest.getTiltShift().setEnabled(src.getTiltShift().isEnabled());
				dest.getTiltShift().setX(src.getTiltShift().getX());
				dest.getTiltShift().setY(src.getTiltShift().getY());
				dest.getTiltShift().setSize(src.getTiltShift().getSize());
				dest.getTiltShift().setStrength(src.getTiltShift().getStrength());
				dest.getTiltShift().setAlpha(src.getTiltShift().getAlpha());
				dest.getTiltShift().setHiQuality(src.getTiltShift().isHiQuality());
				dest.getTiltShift().setZoom(src.getTiltShift().isZoom());
			}
		}
		if (srcOutputSettings != null && destOutputSettings != null) {
			if (choice.outAudio) {
				destOutputSettings.setRemoveAudio(srcOutputSettings.isRemoveAudio());
			}
			if (choice.outVolume) {
				destOutputSettings.setAudioVolume(srcOutputSettings.getAudioVolume());
			}
			if (choice.outMusic) {
				destOutputSettings.setMusicStream(srcOutputSettings.getMusicStream());
			}
			if (choice.outFormat) {
				destOutputSettings.setOutCodec(srcOutputSettings.getOutCodec());
			}
			if (choice.outQuality) {
				destOutputSettings.setQuality(srcOutputSettings.getQuality());
			}
			// Frame rate travels with the speed group. A source rate below 0.1, such as 0, leaves
			// the destination rate untouched.
			if (choice.speed && srcOutputSettings.getOutFps() >= 0.1) {
				destOutputSettings.setOutFps(srcOutputSettings.getOutFps());
			}
			if (choice.outSize) {
				destOutputSettings.setOutSize(srcOutputSettings.getOutSize());
			}
			// Each metadata group also copies the enabled flag. Since all four read the same
			// source flag, the result is the same whichever groups are chosen.
			if (choice.metaArtist) {
				destOutputSettings.getMeta().setEnabled(srcOutputSettings.getMeta().isEnabled());
				destOutputSettings.getMeta().setArtist(srcOutputSettings.getMeta().getArtist());
			}
			if (choice.metaTitle) {
				destOutputSettings.getMeta().setEnabled(srcOutputSettings.getMeta().isEnabled());
				destOutputSettings.getMeta().setTitle(srcOutputSettings.getMeta().getTitle());
			}
			if (choice.metaComment) {
				destOutputSettings.getMeta().setEnabled(srcOutputSettings.getMeta().isEnabled());
				destOutputSettings.getMeta().setComment(srcOutputSettings.getMeta().getComment());
			}
			if (choice.metaCopyright) {
				destOutputSettings.getMeta().setEnabled(srcOutputSettings.getMeta().isEnabled());
				destOutputSettings.getMeta().setCopyright(srcOutputSettings.getMeta().getCopyright());
			}
		}
		// Interlacing lives on the job itself, so it needs both jobs, not just their settings.
		if (srcJob != null && destJob != null) {
			if (choice.outInterlace) {
				destJob.setInterlaced(srcJob.isInterlaced());
			}
		}
	}

	/**
	 * Filters the choice for what the source can supply, then copies into a new dummy job that
	 * holds the clipboard contents.
	 */
	public void copySettings(JobParts src, OutputSettings srcOutputSettings, Job job, boolean isImage, SettingsCopyChoice choice) {
		try {
			this.choice = choice;
			// Video-only groups are cleared for an image source. For example, copying from a photo
			// with speed ticked stores speed as false, so a later paste leaves the destination's
			// speed and frame rate alone.
			this.choice.shake = this.choice.shake && !isImage;
			this.choice.speed = this.choice.speed && !isImage;
			this.choice.flicker = this.choice.flicker && !isImage;
			this.choice.outAudio = this.choice.outAudio && !isImage;
			this.choice.outInterlace = this.choice.outInterlace && !isImage;
			this.choice.outVolume = this.choice.outVolume && !isImage;
			this.choice.outMusic = this.choice.outMusic && !isImage;
			// Without parts, the dummy would keep only its own defaults. Clearing these flags
			// stops a later paste from writing those defaults over the destination.
			if (src == null) {
				this.choice.colorExp = false;
				this.choice.colorLevels = false;
				this.choice.colorSat = false;
				this.choice.colorWb = false;
				this.choice.colorVignette = false;
				this.choice.colorShadHlCol = false;
				this.choice.fisheye = false;
				this.choice.rotCrop = false;
				this.choice.effect = false;
				this.choice.watermark = false;
				this.choice.noise = false;
				this.choice.flicker = false;
				this.choice.shake = false;
				this.choice.sharp = false;
				this.choice.text = false;
				this.choice.roundedCorners = false;
				this.choice.tiltShift = false;
			}
			if (srcOutputSettings == null) {
				this.choice.outAudio = false;
				this.choice.outFormat = false;
				this.choice.outInterlace = false;
				this.choice.outQuality = false;
				this.choice.outSize = false;
				this.choice.outVolume = false;
				this.choice.outMusic = false;
				this.choice.metaArtist = false;
				this.choice.metaTitle = false;
				this.choice.metaComment = false;
				this.choice.metaCopyright = false;
			}
			// Interlace is read from the source job, so it is dropped when there is none.
			if (job == null) {
				this.choice.outInterlace = false;
			}
			// A new dummy on every copy replaces the previous clipboard contents entirely.
			copiedJob = JobFactory.getJobDummy();
			copiedJob.setIsImage(isImage);
			copySettings(src, copiedJob.getJobParts(), srcOutputSettings, copiedJob.getOutputSettings(), job, copiedJob, this.choice);
		} catch (Exception e) {
			JavaApplication.log(e);
			copiedJob = null;
		}
	}

	public boolean hasCopy() {
		if (copiedJob != null) {
			return true;
		}
		return false;
	}

	public void pasteSettings(Job dest) {
		pasteSettings(dest.getJobParts(), dest.getOutputSettings(), dest);
	}

	/**
	 * The dummy is reused without being cleared, so repeated pastes write the same values, apart
	 * from text overlays, which accumulate. Only groups selected and still allowed at copy time
	 * are written.
	 */
	public void pasteSettings(JobParts dest, OutputSettings destOutputSettings, Job destJob) {
		if (copiedJob == null) {
			return;
		}
		copySettings(copiedJob.getJobParts(), dest, copiedJob.getOutputSettings(), destOutputSettings, copiedJob, destJob, choice);
	}
}
