/*
 * Holds the settings and derived state of one imported video or image file: its name and optional
 * proxy, metadata, thumbnails, cut sections, filter parts, output settings and two persistable
 * data blocks. Edits call changed(), which only sets flags under the lock. A daemon poller thread
 * started by the file constructor then calls changeHandling, which rebuilds the filtered thumbnail
 * and notifies thumbnail-reset observers when asked. It also saves through the persistor when
 * persistence is enabled, then fires the data-changed observers. Thumbnails come as one original,
 * a lazily filtered copy, cached per-effect copies and up to 250 video thumbnails indexed by
 * playback position.
 */
package org.op.video.job;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvTools;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs.StringObserver;
import org.op.tools.observers.Delegs.VoidObserver;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.ExifReader;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.processor.ffmpeg.AudioExtractor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class Job
{
	/**
	 * Both flags are set by changed and read and cleared by changeHandling, always while holding
	 * lock.
	 */
	private boolean changePending = false;
	private boolean thumbnailResetRequired = false;
	/**
	 * Guards the two change flags and is held for the whole of changeHandling, including the
	 * persistor save and every observer call made there.
	 */
	private final Object lock = new Object();
	/**
	 * Copy-on-write lists, so observers can be added or removed from other threads while a trigger
	 * method iterates them.
	 */
	public final List<VoidObserver> observersDataReset = new CopyOnWriteArrayList<VoidObserver>();
	public final List<VoidObserver> observersDataChanged = new CopyOnWriteArrayList<VoidObserver>();
	/**
	 * A plain list, guarded by thumbnailObserversLock rather than being copy-on-write.
	 */
	private final ArrayList<VoidObserver> observersThumbnailReset = new ArrayList<VoidObserver>();
	public final List<VoidObserver> observersGotAudioFile = new CopyOnWriteArrayList<VoidObserver>();

	/**
	 * Null for dummies and for jobs built without a persistor; changeHandling then skips saving.
	 */
	private final IJobPersistor persistor;

	/**
	 * Starts no poller thread, so on such a job changed() only sets flags until changeHandling is
	 * called directly.
	 */
	Job()
	{
		this.fileName = "";
		this.fileSizeMb = "0";
		this.persistor = null;
	}

	Job(String file, IJobPersistor persistor)
	{
		this.fileName = file;
		// Computed once here and shown by getMetaInfo.
		this.fileSizeMb = FileTools.getFileSizeMb(file);
		this.persistor = persistor;

		// The observer and the polling loop hold the job only weakly, so a discarded job can be
		// collected; the loop then ends and takes the observer off the OpenCL processor's list.
		final WeakReference<Job> jobRef = new WeakReference<Job>(this);
		// Lambdas, since anonymous classes made here would hold the job as their outer instance.
		final VoidObserver openClUserDisabled = () ->
		{
			Job job = jobRef.get();
			if(job != null)
			{
				// Switches denoising to the CPU device once the user disables OpenCL.
				job.initNoiseMode();
			}
		};
		try
		{
			// Any exception is swallowed, so the job is still created, just without reacting to
			// OpenCL being disabled.
			LwjglClProcessor.getInstance().getObserversOpenClUserDisabled().add(openClUserDisabled);
		}
		catch(Exception e)
		{
		}

		// The thread is named after the class and the file, and each job gets its own serial
		// poller, also when jobs share a file.
		Thread poller = new Thread(() ->
		{
			// polls for pending changes until the job is finalized or collected
			for(Job job = jobRef.get(); job != null && job.running; job = jobRef.get())
			{
				job.changeHandling();
				// Drops the strong local reference before sleeping, so the job can be collected
				// while the thread waits.
				job = null;
				ThreadTools.sleep();
			}
			try
			{
				LwjglClProcessor.getInstance().getObserversOpenClUserDisabled().remove(openClUserDisabled);
			}
			catch(Exception e)
			{
			}
		}, getClass().getName() + getFileName());
		// Daemon, so a job that is still polling does not keep the JVM alive.
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * Registered observers are invoked while holding the job lock, so they should finish shortly.
	 */
	public void addObserverThumbnailReset(VoidObserver observer)
	{
		synchronized (thumbnailObserversLock)
		{
			this.observersThumbnailReset.add(observer);
		}

	}

	public void addVideoThumbnail(Mat videoThumbnail)
	{
		// Appended in order; the n-th thumbnail added is served as slot n by getVideoThumbnail.
		videoThumbnails.add(videoThumbnail);
	}

	/**
	 * Call this whenever job changed! to trigger persistence and thumbnail-
	 * reset.
	 * 
	 * @param resetThumbnail
	 */
	public void changed(boolean resetThumbnail)
	{
		// Only flags are set here; the work runs later on the poller thread, so several calls
		// between two polls end in one save and one notification.
		synchronized (lock)
		{
			this.changePending = true;
			// A pending reset stays until changeHandling has done it.
			this.thumbnailResetRequired = this.thumbnailResetRequired || resetThumbnail;
		}
	}

	/**
	 * Does nothing unless a change is pending. For example, changed(true) followed by
	 * changed(false) before the next poll gives one pass that resets the thumbnail, saves once and
	 * notifies once.
	 */
	public void changeHandling()
	{
		synchronized (lock)
		{
			if(this.changePending)
			{
				if(this.thumbnailResetRequired)
				{
					synchronized (thumbnailObserversLock)
					{
						// An empty pair makes the next getThumbnailFiltered call rebuild the
						// filtered thumbnail with the current filters.
						this.thumbnailFiltered = new MatImagePair();
						for(VoidObserver observer : this.observersThumbnailReset)
						{
							observer.invoke();
						}
					}
				}

				// Skipped for dummies and clones, which have persistence disabled, and for any job
				// until JobFactory enables persistence.
				if(persistor != null && this.enablePersistance)
				{
					this.persistor.saveSettings(this, this.undoingOrRedoing);
				}

				triggerDataChanged();

				// The flags are cleared last; because the lock is reentrant, a changed() made on
				// this thread by an observer or by the persistor is cleared together with them.
				this.changePending = false;
				this.thumbnailResetRequired = false;
			}
		}
	}

	@Override
	public Object clone()
	{
		// Settings are copied by a round trip through JobXml: serialized from this job, then
		// parsed into a fresh dummy once the fields that are not in the XML have been set.
		JobXml jobToXml = new JobXml();
		String xml = jobToXml.getXml(this);

		Job clone = JobFactory.getJobDummy();
		clone.fileName = this.fileName;
		clone.additionalNamingInfo = this.additionalNamingInfo;
		clone.setEnablePersistance(false);

		if(this.thumbnail != null && this.thumbnail.getMat() != null)
		{
			// The thumbnail Mats are deep-cloned, so releasing them in either job leaves the other
			// one intact.
			clone.thumbnail.setMat(CvTools.clone(this.thumbnail.getMat()));
		}
		if(this.thumbnailFiltered != null && this.thumbnailFiltered.getMat() != null)
		{
			clone.thumbnailFiltered.setMat(CvTools.clone(this.thumbnailFiltered.getMat()));
		}
		// These are shared by reference; the shared analysis data still holds this job and reports
		// its changes here.
		clone.image = this.image;
		clone.interlaced = this.interlaced;
		clone.analysisData = this.analysisData;
		clone.videoInfo = this.videoInfo;
		// Takes effect because a fresh dummy has no original size yet.
		clone.setOriginalSize(this.originalSize);
		clone.exifReader = this.exifReader;

		jobToXml.parseXml(clone, xml, false);

		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal when the original file name, ignoring any proxy, and the naming info match,
		// whatever the settings; two jobs on one file differ only through additionalNamingInfo.
		if(obj instanceof Job && this.fileName.equals(((Job) obj).getFileName(false)) && this.getAdditionalNamingInfo().equals(((Job) obj).getAdditionalNamingInfo()))
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// The poller sees this on its next check and leaves its loop.
		running = false;
	}

	public JobAdditionalData getAdditionalData()
	{
		return additionalData;
	}

	public String getAdditionalNamingInfo()
	{
		return this.additionalNamingInfo;
	}

	public JobAnalysisData getAnalysisData()
	{
		return this.analysisData;
	}

	public File getAudioFile()
	{
		return this.audioFile;
	}

	public Camera getCamera()
	{
		return this.camera;
	}

	public CutSections getCutSections()
	{
		return this.cutSections;
	}

	/**
	 * 
	 * @param considerCutSections
	 * @param considerSpeed
	 *            (considers speed)
	 */
	public long getDurationMs(boolean considerCutSections, boolean considerSpeed)
	{
		// Images have no duration.
		if(image)
		{
			return 0;
		}

		if(!considerCutSections)
		{
			long duration = getVideoInfo().getDuration();
			if(considerSpeed && this.jobParts.getSpeed().isEnabled())
			{
				// For example, 60000 ms at speed 2 gives 30000 ms; the compound division
				// truncates, so 10000 ms at speed 3 gives 3333.
				duration /= this.jobParts.getSpeed().getSpeed();
			}
			return duration;
		}
		else
		{
			// Sums the cut sections, which also take speed and the still-image output duration
			// into account.
			return this.cutSections.getDurationMs(considerSpeed, this.outputSettings.getImageOutputAsVideoDurationS());
		}
	}

	public ExifReader getExifReader()
	{
		return this.exifReader;
	}

	public String getFileName()
	{
		return getFileName(true);
	}

	public String getFileName(boolean useProxy)
	{
		// The proxy is set only for GIFs by JobFactory; getFileSize always measures the original
		// file.
		if(useProxy && this.proxyFileName != null)
		{
			return this.proxyFileName;
		}
		else
		{
			return this.fileName;
		}
	}

	public long getFileSize()
	{
		return new File(this.fileName).length();
	}

	public List<FilterBase> getFilters(boolean immediatePreview)
	{
		return getFilters(immediatePreview, null);
	}

	public List<FilterBase> getFilters(boolean immediatePreview, Size processTargetSize)
	{
		try
		{
			return this.jobParts.getFilters(immediatePreview, processTargetSize);
		}
		catch(Exception e)
		{
			// On failure callers get an empty list and so process with no filters.
			e.printStackTrace();
			return new ArrayList<FilterBase>();
		}
	}

	public double getFps()
	{
		try
		{
			return this.videoInfo.getVideo().getFrameRate();
		}
		catch(Exception e)
		{
			// Falls back to 1 fps when video info or its stream is missing.
			return 1;
		}
	}

	public int getFramesCount()
	{
		return getFramesCount(false);
	}

	public int getFramesCount(boolean useCutSections)
	{
		if(this.image)
		{
			// An image counts as a single frame.
			return 1;
		}
		else
		{
			if(getVideoInfo() != null && getVideoInfo().getVideo() != null)
			{
				if(!useCutSections)
				{
					// For example, 10000 ms at 25 fps gives floor(10000 * 25 / 1000) = 250 frames.
					return (int) Math.floor(getVideoInfo().getDuration() * getVideoInfo().getVideo().getFrameRate() / 1000);
				}
				else
				{
					return this.cutSections.getFramesCount();
				}
			}
			else
			{
				// A video whose info is not yet read reports no frames.
				return 0;
			}
		}
	}

	public JobParts getJobParts()
	{
		return this.jobParts;
	}

	public String getMetaInfo()
	{
		// The result is the size text, then the EXIF or video metadata if there is any, then the
		// size in MB, separated by ", "; an image without an EXIF reader shows only the size text
		// and the MB value.
		String ret = this.originalSize.toString();

		String metaStr = "";
		if(isImage() && getExifReader() != null)
		{
			metaStr = getExifReader().getMetaString();
		}
		else if(!isImage())
		{
			metaStr = getVideoInfo().getMetaString();
		}

		if(metaStr.length() > 0)
			metaStr = ", " + metaStr;
		metaStr += ", " + this.fileSizeMb;

		return ret + metaStr;
	}

	public Size getOptimumProcessingSize()
	{
		try
		{
			Size inSize = getOriginalSize();

			// Downscaling is chosen only when the output is narrower than the input and the filter
			// parts' optimum input width is narrower too. For example, 3840x2160 input with a 1920
			// output width and an optimum of 1920 gives 1920 by 1920 / 3840 * 2160 = 1080.
			if(getOutputSettings().getOutSize().width < inSize.width)
			{
				int targetWidth = (int) Math.min(inSize.width, getJobParts().getOptimumInputWidth());
				if(targetWidth < inSize.width)
				{
					int targetHeight = (int) (targetWidth / inSize.width * inSize.height);
					return new Size(targetWidth, targetHeight);
				}
			}
		}
		catch(Exception e)
		{
		}
		// Null means process at original size; any exception also ends here.
		return null;
	}

	public double getOriginalAspectRatio()
	{
		// For example, 1920 by 1080 gives about 1.778; 1 when the size is unknown.
		return this.originalSize != null ? this.originalSize.width / this.originalSize.height : 1;
	}

	public Size getOriginalSize()
	{
		return this.originalSize;
	}

	public OutputSettings getOutputSettings()
	{
		return this.outputSettings;
	}

	public int getPlayerCurrentFrame()
	{
		return playerCurrentFrame;
	}

	/**
	 * For a-synchronous filters!
	 */
	public List<QueueProcessor> getQueueFilters()
	{
		return this.jobParts.getQueueFilters();
	}

	public List<SavedJobData> getSavedData()
	{
		return this.savedData;
	}

	public Object getSyncWriteData()
	{
		// Monitor object handed out for callers to synchronize writes on; Job itself never locks
		// it.
		return this.syncWriteData;
	}

	public MatImagePair getThumbnail()
	{
		return this.thumbnail;
	}

	public Mat getThumbnailEffect(String effectName)
	{
		Mat ret = null;
		try
		{
			// Each effect is computed once per thumbnail: the thumbnail is copied, the named
			// effect is applied to the copy, and the result is cached under the effect name until
			// setThumbnail clears the cache.
			if(this.thumbnailEffects.get(effectName) == null)
			{
				Mat thumb = CvTools.clone(getThumbnail().getMat());
				new EffectsLibrary().getEffect(effectName).filter(thumb, 1.0);
				this.thumbnailEffects.put(effectName, thumb);
			}
			ret = this.thumbnailEffects.get(effectName);
		}
		catch(Exception e)
		{
			JavaApplication.log(e);
			// On failure the original thumbnail Mat itself is returned, not a copy.
			ret = getThumbnail().getMat();
		}

		return ret;
	}

	/**
	 * !only for display purposes (in GUI)! (applies filter, if available..)
	 */
	public MatImagePair getThumbnailFiltered()
	{
		// Built lazily by running the job's filters through Preview on a copy of the thumbnail,
		// bounded by THUMB_WIDTH on both sides.
		if(this.thumbnailFiltered.getMat() == null && this.thumbnail != null)
		{
			try
			{
				Mat mat = CvTools.clone(getThumbnail().getMat());

				ImageReader r = new ImageReader();
				Image2Process i2p = r.createI2p(this, mat);

				Preview prev = new Preview();
				Mat  m = prev.getPreview(this, i2p, THUMB_WIDTH, THUMB_WIDTH);

				this.thumbnailFiltered.setMat(m);
			}
			catch(Exception e)
			{
				// On failure an unfiltered copy is stored, so it is not retried until the next
				// thumbnail reset.
				this.thumbnailFiltered.setMat(CvTools.clone(this.thumbnail.getMat()));
			}
		}
		return this.thumbnailFiltered;
	}

	public String getThumbnailVideoFps()
	{
		return StringTools.toString(getVideoThumbnailRate(), 3);
	}

	// video thumbnails per second of video
	private double getVideoThumbnailRate()
	{
		// For example, 250 thumbnails over a 100000 ms video give 250000 / 100000 = 2.5 per
		// second.
		return (double) (MAX_VIDEO_THUMBNAILS * 1000) / (double) getVideoInfo().getDuration();
	}

	public String getThumbnailVideoSeek()
	{
		// Seek time for the next thumbnail's slot, e.g. 10 stored thumbnails at 2.5 per second
		// gives 10 / 2.5 = 4 s, where getVideoThumbnail looks up slot 10. With none stored it is 0.
		int thumbnailsCount = this.videoThumbnails.size();
		double seekTime = (double) thumbnailsCount / getVideoThumbnailRate();
		long seekTimeMs = (long) (seekTime * 1000);

		return StringTools.getMsToTimeString(seekTimeMs);
	}

	public VideoInfo getVideoInfo()
	{
		return this.videoInfo;
	}

	public Mat getVideoThumbnail(long videoPositionMs)
	{
		Mat videoThumbnail = null;
		// The position is scaled to a slot and truncated; for example, 40000 ms of a 100000 ms
		// video gives 0.4 * 250 = 100.
		int index = (int) (long) ((double) videoPositionMs / (double) this.videoInfo.getDuration() * MAX_VIDEO_THUMBNAILS);

		// The end position would give 250, so it is clamped to the last slot, 249; negative
		// positions go to 0.
		index = MathTools.clamp(index, 0, MAX_VIDEO_THUMBNAILS - 1);

		// Null while that slot has not been filled yet.
		if(this.videoThumbnails.size() > index)
		{
			videoThumbnail = this.videoThumbnails.get(index);
		}

		return videoThumbnail;
	}

	protected void initNoiseMode()
	{
		this.jobParts.getNoise().setDenoiseDevice("cpu");
	}

	public boolean isBeingUpdated()
	{
		return this.beingUpdated;
	}

	public boolean isChangeSpeed(boolean includeCutSections)
	{
		// True when the job's own speed is on, or, with cut sections included, when any non-null
		// section that merges its own filter parts has speed enabled.
		boolean ret = this.jobParts.getSpeed().isEnabled();
		if(!includeCutSections)
		{
			return ret;
		}

		for(CutSection section : this.cutSections.getList())
		{
			if(section == null || !section.isMergeOwnJobPartsWithJob())
			{
				continue;
			}
			if(section.getMergedJobParts().getSpeed().isEnabled())
			{
				ret = true;
			}
		}
		return ret;
	}

	public boolean isImage()
	{
		return this.image;
	}

	public boolean isInterlaced()
	{
		return this.interlaced;
	}

	public boolean isThumbnailVideoRequired()
	{
		// More thumbnails are wanted only for videos not marked finished that hold fewer than 250.
		if(!this.image && !this.finishedVideoThumbnails && this.videoThumbnails.size() < MAX_VIDEO_THUMBNAILS)
		{
			return true;
		}

		return false;
	}

	public boolean isVertical()
	{
		if(this.originalSize == null)
		{
			return false;
		}

		// A square frame counts as not vertical.
		if(this.originalSize.width < this.originalSize.height)
		{
			return true;
		}
		return false;
	}

	public void removeObserverThumbnailReset(VoidObserver observer)
	{
		synchronized (thumbnailObserversLock)
		{
			this.observersThumbnailReset.remove(observer);
		}
	}

	/**
	 * Marks the job as currently being set up or updated.
	 * 
	 * @param beingUpdated
	 */
	public void setBeingUpdated(boolean beingUpdated)
	{
		this.beingUpdated = beingUpdated;
	}

	/**
	 * Sets the camera profile.
	 * @param camera
	 */
	public void setCamera(Camera camera)
	{
		this.camera = camera;
	}

	public void setEnablePersistance(boolean enablePersistance)
	{
		this.enablePersistance = enablePersistance;
	}

	public void setExifReader(ExifReader exifReader)
	{
		this.exifReader = exifReader;
	}

	public void setFinishedVideoThumbnails(boolean finishedVideoThumbnails)
	{
		this.finishedVideoThumbnails = finishedVideoThumbnails;
	}

	public void setInterlaced(boolean interlaced)
	{
		this.interlaced = interlaced;
		// The only setter here that schedules a save and notification through changed().
		changed(false);
	}

	public void setIsImage(boolean isImage)
	{
		this.image = isImage;
	}

	public void setOriginalSize(Size size)
	{
		// Only the first non-null size is kept; later calls are ignored.
		if(this.originalSize == null)
			this.originalSize = size;
	}

	public void setPlayerCurrentFrame(int currentFrame)
	{
		this.playerCurrentFrame = currentFrame;
	}

	public void setThumbnail(Mat thumb)
	{
		// Native memory of the old original, the filtered copy and every cached effect is released
		// before they are replaced.
		CvTools.release(this.thumbnail.getMat());
		CvTools.release(this.thumbnailFiltered.getMat());
		CvTools.release(thumbnailEffects.values());

		this.thumbnail = new MatImagePair();
		if(thumb != null)
		{
			// Stores a copy, so the caller keeps ownership of the Mat it passed; null leaves an
			// empty pair.
			this.thumbnail.setMat(CvTools.clone(thumb));
		}
		// The filtered thumbnail and the effect cache are emptied so they are rebuilt from the new
		// thumbnail; no observers are notified here.
		this.thumbnailFiltered = new MatImagePair();
		this.thumbnailEffects.clear();
	}

	/**
	 * Flag passed to the persistor when saving, marking changes caused by
	 * an undo/redo.
	 * 
	 * @param undoingOrRedoing
	 */
	public void setUndoingOrRedoing(boolean undoingOrRedoing)
	{
		// Stays as set and is passed to every save until it is set back.
		this.undoingOrRedoing = undoingOrRedoing;
	}

	public void setVideoInfo(VideoInfo videoInfo)
	{
		this.videoInfo = videoInfo;
	}

	public AudioExtractor startExtractAudioFile()
	{
		// Once an extraction has finished, further calls return null; the flag is set in the
		// finish callback, not when extraction starts.
		if(this.audioExtracted)
		{
			return null;
		}
		else
		{
			AudioExtractor ae = new AudioExtractor();
			ae.obsExtractFinished.add(new StringObserver()
			{
				@Override
				public final void invoke(String filePath)
				{
					audioExtracted = true;
					audioFile = null;
					// audioFile is set only when a path is reported and the file exists, otherwise
					// it stays null; the observers fire in both cases, so listeners must check
					// getAudioFile.
					if(filePath != null)
					{
						File f = new File(filePath);
						if(f.exists())
						{
							audioFile = f;
						}
					}
					triggerGotAudioFile();
				}
			});
			// Extracts from the proxy when there is one.
			ae.startExtractAudioWav(getFileName());

			return ae;
		}
	}

	public void triggerDataChanged()
	{
		// Runs on the caller's thread; from changeHandling that is the poller thread, with the job
		// lock held.
		for(VoidObserver obs : this.observersDataChanged)
		{
			obs.invoke();
		}
	}

	public void triggerDataReset()
	{
		for(VoidObserver obs : this.observersDataReset)
		{
			obs.invoke();
		}
	}

	public void triggerGotAudioFile()
	{
		for(VoidObserver obs : this.observersGotAudioFile)
		{
			obs.invoke();
		}
	}

	/**
	 * Field initializers run before either constructor body, so these helpers receive the job
	 * before fileName and persistor are assigned.
	 */
	private JobAnalysisData analysisData = new JobAnalysisData(this);

	private final JobAdditionalData additionalData = new JobAdditionalData(this);

	public static final int THUMB_WIDTH = 200;
	/**
	 * 200 - 36 = 164 pixels.
	 */
	public static final int THUMB_WIDTH_VIDEO_PREVIEW_THUMBS = THUMB_WIDTH - 36;

	// number of thumbnails sampled over a video's duration
	private static final int MAX_VIDEO_THUMBNAILS = 250;

	/**
	 * Defaults to image until metadata reading sets it; package-private so JobFactory reads it
	 * directly.
	 */
	boolean image = true;
	private VideoInfo videoInfo = null;
	private Size originalSize = null;

	private ExifReader exifReader = null; // for images
	private File audioFile = null;
	private boolean audioExtracted = false;
	String proxyFileName = null; // for gifs
	private String fileName;
	private final String fileSizeMb;
	/**
	 * Part of equality and copied by clone; package-private.
	 */
	String additionalNamingInfo = "";

	final CutSections cutSections = new CutSections(this);

	private JobParts jobParts = new JobParts(this, true, null);
	private final OutputSettings outputSettings = new OutputSettings(this);

	private boolean enablePersistance = false;
	private boolean interlaced = false;

	/**
	 * A plain list with no locking around it.
	 */
	private final ArrayList<Mat> videoThumbnails = new ArrayList<Mat>();

	private MatImagePair thumbnailFiltered = new MatImagePair(); // lazy loading

	private MatImagePair thumbnail = new MatImagePair(); // original

	private Camera camera = null;

	private boolean finishedVideoThumbnails = false;

	private int playerCurrentFrame = 0;

	private final List<SavedJobData> savedData = new ArrayList<SavedJobData>();

	private boolean undoingOrRedoing = false;

	// thumbnails with effect applied for preview
	private final HashMap<String, Mat> thumbnailEffects = new HashMap<String, Mat>();

	private boolean beingUpdated = false;

	/**
	 * Volatile because the finalizer thread writes it while the poller thread reads it.
	 */
	private volatile boolean running = true;

	/**
	 * Guards observersThumbnailReset for adding, removing and iterating.
	 */
	private final Object thumbnailObserversLock = new Object();
	private final Object syncWriteData = new Object();

}
