package org.op.video.job.jobparts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterMaskedOverlay;
import org.op.video.filter.MaskMaker;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Job part used to store a mask and an overlay image, e.g. a static logo.
 * 
 */

public class JobPartMaskedOverlay extends JobPart {
	
	/**
	 * Holds the mask and overlay Mat resized to one output size. clear releases the Mat.
	 */
	public class ResizeCache {
		private Mat resizedOverlay = null;
		private float[] resizedMask = null;
		
		public void clear() {
			resizedMask = null;
			
			CvTools.release(resizedOverlay);
			resizedOverlay = null;
		}
		
		public float[] getResizedMask() {
			return resizedMask;
		}
		
		public Mat getResizedOverlay() {
			return resizedOverlay;
		}

		public void setResizedMask(float[] resizedMask) {
			this.resizedMask = resizedMask;
		}

		public void setResizedOverlay(Mat resizedOverlay) {
			// Releases the previous Mat before it is replaced.
			CvTools.release(this.resizedOverlay); //free memory, if set..
			this.resizedOverlay = resizedOverlay;
		}
	}
	
	
	/**
	 * One cache per output size. Cleared whenever the mask or the overlay source changes.
	 */
	private final HashMap<Size, ResizeCache> resizeCaches = new HashMap<Size, ResizeCache>();
	
	/**
	 * Static, so it gates isEnabled and frame loading for every instance at once.
	 */
	public static boolean IS_USED_BY_APP = false;
	
	private Mat overlay = null;
	
	private int overlayFrameIndex = 0;
	
	private String overlayFile = "";
	
	/**
	 * Maximum width and height of the mask used when resizing it to the overlay size.
	 */
	public static final int MAX_MASK_SIZE = 1000;
	
	/**
	 * Whether mask and overlay changes are ignored; a read only part is never enabled.
	 */
	private final boolean readOnly;
	

	public JobPartMaskedOverlay(Job job, boolean readOnly) {
		// Thumbnail updates are always off for this part. reset runs here and already notifies the
		// job, so job must be non-null.
		super(job, false);
		this.readOnly = readOnly;
		reset();
	}
	
	/**
	 * List of all filters belonging to this job part.
	 * @see org.op.video.job.jobparts.JobPart#getFilters(boolean, org.opencv.core.Size) 
	 */
	@Override
	public List<FilterBase> getFilters(boolean isRealtime, Size overwriteSize) {
		List<FilterBase> filters = new ArrayList<FilterBase>();
		filters.add(new FilterMaskedOverlay(this));
		return filters;
	}

	public float[] getMask() {
		// The mask is stored in the job's additional data, so reset does not clear it.
		return job.getAdditionalData().getOverlayMask();
	}
	
	public Mat getOverlay() {
		return overlay;
	}
	
	public String getOverlayFromFile() {
		return overlayFile;
	}
	
	public int getOverlayFromVideoFrameIndex() {
		return overlayFrameIndex;
	}

	
	/**
	 * Gets the resize cache for the passed size, creating an empty one if none exists yet.
	 * @param size
	 * @return
	 */
	public ResizeCache getResizeCache(Size size) {
		if (!resizeCaches.containsKey(size)) {
			resizeCaches.put(size, new ResizeCache());
		}
		
		return resizeCaches.get(size);
	}
	
	public boolean hasValidData() {
		// Valid data requires an overlay whose size exactly matches the job's original size.
		if (!matchesOriginalSize()) {
			return false;
		}
		
		boolean valid = true;
		if (getMask()==null || getMask().length==0) {
			valid = false;
		} else {
			//create mask in overlay size if none is cached and the stored mask has a different size
			if ((resizeCaches.get(overlay.size())==null || resizeCaches.get(overlay.size()).getResizedMask()==null) && getMask().length!=overlay.height()*overlay.width()) {
				Size full = overlay.size(); 
				
				MaskMaker mm = new MaskMaker();
				Size fitted = CvTools.fitIn(full.width, full.height, MAX_MASK_SIZE, MAX_MASK_SIZE);
				Mat storedMask = mm.getMask(getMask(), (int) fitted.width, (int) fitted.height);
				Mat resizedMaskMat = CvTools.resize(storedMask, full);
				CvTools.release(storedMask);
				float[] resized = mm.getMask(resizedMaskMat);
				
				ResizeCache cache = new ResizeCache();
				cache.setResizedMask(resized);
				cache.setResizedOverlay(overlay);
				
				resizeCaches.put(full, cache);
				
				//clear
				CvTools.release(resizedMaskMat);
			}
		}
		
		return valid;
	}
	
	private boolean matchesOriginalSize() {
		if (overlay!=null && job.getOriginalSize()!=null && overlay.width()==(int)job.getOriginalSize().width && overlay.height()==(int)job.getOriginalSize().height) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		// Enabled only when set, when IS_USED_BY_APP is true, and when the part is not read only.
		if (super.isEnabled() && IS_USED_BY_APP && !readOnly) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean needsAnalysis() {
		return false;
	}	
	
	@Override
	public void reset() {
		resizeCaches.clear();
		overlay = null;
		overlayFrameIndex = 0;
		overlayFile = "";
		setEnabled(false);
		job.changed(false);
	}

	public void setMask(float[] mask) {
		if (!readOnly) {
			resizeCaches.clear();
			// Mask writes hold the job's write lock. Read-only parts ignore them.
			synchronized (job.getSyncWriteData()) {
				job.getAdditionalData().setOverlayMask(mask);
			}
		}
	}
	
	/**
	 * Set the path of an image file to use as logo image.
	 * @param overlayFile
	 * @param doLoad not used
	 */
	public void setOverlayFromFile(String overlayFile, boolean doLoad) {
		//just set path to parameter
		if (!readOnly) {
			resizeCaches.clear();
			this.overlayFile = overlayFile;
			
			// String.valueOf turns a null path into "null" instead of throwing. The frame index
			// becomes -1 only if the file exists.
			if (new File(String.valueOf(overlayFile)).exists()) {
				overlayFrameIndex = -1;
			}
			
			job.changed(false);
		}
	}
	
	/**
	 * Set a frame index of the job as mask overlay logo image.
	 * @param frameIndex
	 * @param loadFrame whether the frame should be loaded from the video
	 */
	public void setOverlayFromVideoFrameIndex(int frameIndex, boolean loadFrame) {
		 if (!readOnly) {
			 // Also reloads for the same index when the current overlay does not match the
			 // original size.
			 if (overlayFrameIndex!=frameIndex || !matchesOriginalSize()) {
				 resizeCaches.clear();
				 
				 //set path to parameter
				 this.overlayFrameIndex = frameIndex;
				 
				 if (frameIndex>=0) {
					 this.overlayFile = "";
					 
					 if (loadFrame && !readOnly && IS_USED_BY_APP) {
						 if (overlayFrameIndex>=0) {							
							VideoFrameReader vfr = new VideoFrameReader(job);
							// Time in ms is index / fps * 1000. For example, frame 50 at 25 fps
							// gives 2000 ms.
							overlay = vfr.getFrame(StringTools.getMsToTimeString((int)(overlayFrameIndex/job.getFps()*1000.0)));
							
							//frame was loaded, but does it have a different size than the video?
							if (overlay!=null && job.getOriginalSize()!=null) {
								int diffWidth  = Math.abs(overlay.width()-(int)job.getOriginalSize().width);
								int diffHeight = Math.abs(overlay.height()-(int)job.getOriginalSize().height);
								
								
								if (diffWidth!=0||diffHeight!=0) {
									// The allowed difference is under 5% of the smaller side. At
									// 1920x1080 that is min(54, 96) = 54 px, so a 1910x1075 frame
									// is resized and a larger mismatch is dropped.
									int pixelDiffThresh = (int) Math.min(job.getOriginalSize().height*0.05, job.getOriginalSize().width*0.05);
									// The loaded frame is released once resized or dropped.
									Mat loaded = overlay;
									if (diffWidth<pixelDiffThresh && diffHeight<pixelDiffThresh) {
										overlay = CvTools.resize(loaded, job.getOriginalSize());
									} else {
										overlay = null; //ignore image
									}
									CvTools.release(loaded);
								}
							}						
						}
					}
				}
				job.changed(false);
			 }
		 }
	}
}
