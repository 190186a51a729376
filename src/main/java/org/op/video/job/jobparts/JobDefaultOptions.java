package org.op.video.job.jobparts;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.OutputCodec;

/**
 * Sets the default job options.
 * 
 */
public class JobDefaultOptions {

	private static final OutputCodec  jpgCodec = new CodecJpg();
	private static final OutputCodec  h264Codec = new CodecH264Mp4();	
	
	/**
	 * Stored export settings are applied after the type-based defaults, so each later step
	 * overrides the earlier ones. Keep this order when adding options.
	 */
	public void setDefaultOptions(Job job, boolean addFirstFrameToMaskOverlay) {
		//disable all jobparts
		job.getJobParts().disableAll();
		
		//set target file format based on job type
		if (job.isImage()) {
			job.getOutputSettings().setOutCodec(jpgCodec);
		} else {
			job.getOutputSettings().setOutCodec(h264Codec);
		}
		//set target file size to match the original size
		job.getOutputSettings().setQualityToMatchInputSize();
		
		//add first frame to mask overlay
		if (addFirstFrameToMaskOverlay) {
			// Frame 0 is only loaded if the masked overlay part permits it. The part stays
			// disabled because of disableAll above.
			job.getJobParts().getMaskedOverlay().setOverlayFromVideoFrameIndex(0, true);
		}
		
		//apply default application options to job
		DefaultExportSettingsStore eo  = DefaultExportSettingsStore.getInstance();
		
		//apply fisheye camera
		if (eo.getOptionBool(2)) {
			//get camera
			try {
				String camName = eo.getOption(102);
				Camera cam = CameraLibrary.getInstance().getCameraByDisplayName(camName);
				
				//set camera
				job.setCamera(cam);
				job.getJobParts().getFisheye().setCamera(cam);
			} catch(Exception e) {
				// Any failure while reading the option or finding the camera leaves the job with
				// no camera. The fisheye part is not updated in that case.
				job.setCamera(null);
			}
		}
		
		//should interlaced?
		if (eo.getOptionBool(10)) {
			job.setInterlaced(true);
		}
		
		OutputSettings os = job.getOutputSettings();
		
		//get image format
		if (job.isImage() && eo.getOptionBool(7)) {
			try {
				// A stored codec name replaces the codec chosen from the job type. If the lookup
				// fails, the codec falls back to jpg.
				os.setOutCodec(OutputCodec.getCodec(eo.getOption(107)));
			} catch (Exception e) {
				os.setOutCodec(jpgCodec);
			}
		}
		
		//get video format
		if (!job.isImage() && eo.getOptionBool(6)) {
			try {
				os.setOutCodec(OutputCodec.getCodec(eo.getOption(106)));
			} catch (Exception e) {
				os.setOutCodec(h264Codec);
			}
			// Quality is matched again after the video codec changes. The image branch does not do
			// this.
			job.getOutputSettings().setQualityToMatchInputSize();
		}
		
		//get meta: artist
		if (eo.getOptionBool(3))  {
			os.getMeta().setArtist(eo.getOption(103));
			os.getMeta().setEnabled(true);
		}
		//get meta: comment
		if (eo.getOptionBool(5)) {
			os.getMeta().setComment(eo.getOption(105));
			os.getMeta().setEnabled(true);
		}
		//get meta: copyright
		if (eo.getOptionBool(4)) {
			os.getMeta().setCopyright(eo.getOption(104));
			os.getMeta().setEnabled(true);
		}
		
		//quality video
		if (eo.getOptionBool(8)) {
			// A stored quality must stay after both size-matching calls, or it would be
			// overwritten.
			os.setQuality(eo.getOptionAsInt(108));					
		}
		
		//remove audio
		if (eo.getOptionBool(9)) {
			os.setRemoveAudio(true);
		}
		
		//undistortion active
		if (eo.getOptionBool(1)) {
			// The camera may have been set above even when this stays off. Only this flag enables
			// the fisheye part.
			job.getJobParts().getFisheye().setEnabled(true);
		}
	}	
}
