/*
 * Base for single-threaded pipeline sources that read video frames by piping ffmpeg output as a
 * stream of BMP images, with a subclass hook turning each image into a frame element. getReader
 * keeps one reader per id and cancels the previous reader for that id before storing the new one.
 * Each element of the input queue is a cut section. For each section, process builds arguments
 * that seek to the section and limit its duration, starts ffmpeg, and reads images until the
 * stream ends, the reader is cancelled or the frame limit is reached. A section whose job is an
 * image bypasses ffmpeg and yields a single repeated frame.
 */
package org.op.video.processor.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.general.RandomError;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public abstract class QpVideoFramesReaderBase extends QueueProcessor {

	/**
	 * Uses the analysed timestamp of the frame when it is 0 or more, moved back by a third of a
	 * frame duration and clamped at 0: at 25 fps, 2.0 s gives 2000 - 13.33, cast to 1986 ms.
	 * Otherwise, or if the lookup throws, it falls back to index * 1000 / fps, so index 50 at 25
	 * fps gives 2000 ms.
	 */
	public static long getMsTimeStamp(int index, Job job) {
		double fps = job.getFps();

		double frametime = 1000.0 / fps; // assumes constant frame rate
		try {
			double timeStampSeconds = job.getAnalysisData().getFrameNumberTimestamp(index);
			if (timeStampSeconds >= 0) {
				return (long) Math.max(0,(((long) (timeStampSeconds * 1000)) - (frametime/3)));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Math.max(Math.round((index * 1000.0) / fps), 0);
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave replacing readers in the shared
	 * map. A previous reader for the same id that is neither finished nor cancelled gets one
	 * second of grace, and is then cancelled in every case.
	 */
	public static synchronized QpVideoFramesReaderBase getReader(
			Job job,
			String[] paramsIn, 
			String[] paramsOut, 
			String id, 
			Class readerClass, 
			int manualSeekFrame) 
					throws Exception {
		
		 
        // Turns off ImageIO's disk cache so images are decoded from the pipe in memory.
        ImageIO.setUseCache(false);
        
		QpVideoFramesReaderBase existing = readers.get(id);
		QpVideoFramesReaderBase result = existing;
		if (existing != null) {
			if (existing.getOutQueue().isFinished() == false && existing.getOutQueue().isCancelled() == false) {
				ThreadTools.sleep(1000);
			}
			existing.cancel();			
		}
		
		if (readerClass.equals(QpVideoFramesReaderToMat.class)) {
			result = new QpVideoFramesReaderToMat(job, paramsIn, paramsOut, id, manualSeekFrame);
		} else if (readerClass.equals(QpVideoFramesReaderToBi.class)) {
			result = new QpVideoFramesReaderToBi(job, paramsIn, paramsOut, id, manualSeekFrame);
		}
		
		readers.put(id, result);
		return result;
	}

	protected boolean saveOriginalFrameToI2pMeta = false;

	public static final int DEFAULT_GC_INTERVAL_FRAMES = 75;
	private static HashMap<String, QpVideoFramesReaderBase> readers = new HashMap<String, QpVideoFramesReaderBase>();
	public static final int JPEG_FILE_EOF_PRE_LAST = 255;
	public static final int JPEG_FILE_EOF_LAST = 217;

	protected final Job job;
	protected BufferedInputStream ffmpegInputStream;
	/**
	 * framesCountOverall runs across all sections and supplies each frame's pipeline index;
	 * framesCountInSection restarts at 0 with each new cut section.
	 */
	protected volatile int framesCountOverall = 0;
	protected volatile int framesCountInSection = 0;
	protected volatile Size cropSize = null;
	private FfMpegExecutor ffmpegExecutor;
	/**
	 * A value of 0 or less means no limit; otherwise reading stops once framesCountOverall reaches
	 * the limit.
	 */
	protected int readFramesLimit = -1;
	protected String id = "";
	/**
	 * When false, process returns at the first decoded image without queueing anything.
	 */
	protected boolean addToOutQueue = true;
	protected String[] paramsIn = null;
	protected String[] paramsOut = null;
	protected final static String COMPUTINGTIME = JavaApplication.getLabel("ctread");
	private Delegs.IntDoubleObserver showInfoObserver = null;
	VideoFrameMultiplier frameMultiplier = new VideoFrameMultiplier();

	protected boolean useActiveCutSectionForEachFrame = false;
	private int frameOffset = 0;
	protected final int manualSeekFrame;
	private boolean forceUseOriginalSize = false;

	@Override
	public void begin() {
		super.begin();
	}

	protected QpVideoFramesReaderBase(Job job, String[] paramsIn, String[] paramsOut, String id, int manualSeekFrame) throws Exception {
		super(null);
		this.job = job;
		this.id = id;
		this.paramsIn = paramsIn;
		this.paramsOut = paramsOut;
		this.manualSeekFrame = manualSeekFrame;
	}

	/**
	 * Computed only once, from the first valid frame; later calls keep the cached size even when
	 * called with a different job.
	 */
	protected void calcCropSize(Job job, Mat mat) {
		if (cropSize == null) {
			cropSize = ImageReader.getCropSize(job, mat);
		}
	}

	/**
	 * Besides the base cancellation, closes the pipe and destroys the ffmpeg process.
	 */
	@Override
	public void cancel(Exception e) {
		super.cancel(e);
		releaseResources();
	}

	protected void closeStream() {
		if (ffmpegInputStream != null) {
			try {
				ffmpegInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Input arguments are paramsIn followed by the section's seek and duration. Output arguments
	 * are a yadif deinterlace filter for interlaced jobs, followed by paramsOut. The optimum
	 * processing size replaces the original size unless forceUseOriginalSize is set, and it is
	 * added as -s only when the output arguments contain no -s.
	 */
	protected void createFfMpeg(Job job, CutSection cs) {

		ArrayList<String> inArgs = new ArrayList<String>();
		if (paramsIn != null) {
			inArgs.addAll(Arrays.asList(paramsIn));
		}
		if (cs != null) {
			addSectionArgs(cs, inArgs);
		}

		ArrayList<String> outArgs = new ArrayList<String>();
		// deinterlace interlaced sources
		if (job.isInterlaced()) {
			outArgs.add("-vf");
			outArgs.add("yadif=0:-1:0");
		}
		if (paramsOut != null) {
			outArgs.addAll(Arrays.asList(paramsOut));
		}

		Size size = job.getOriginalSize();

		Size optimumProcessingSize = job.getOptimumProcessingSize();
		if (optimumProcessingSize != null) {
			
			if (forceUseOriginalSize == false) {
				size = optimumProcessingSize;
			}
		}

		if (outArgs.contains("-s") == false && size != null) {
			int width = (int) size.width;

			// Width is rounded up to a multiple of 8 and height to an even number, so 1278x721
			// becomes 1280x722; values already aligned are kept.
			if (width % 8 != 0) {
				size = new Size(8 * (1 + (width / 8)), size.height);
			}

			int height = (int) size.height;
			if (height % 2 != 0) {
				size = new Size(size.width, 2 * (1 + (height / 2)));
			}

			outArgs.add("-s");
			outArgs.add(StringTools.toSizeString(size.width, size.height));
		}

		ffmpegExecutor = createExecutor(getJob(cs), inArgs, outArgs);
		try {
			ffmpegExecutor.execute(true, "R", showInfoObserver);
			ffmpegInputStream = (BufferedInputStream) ffmpegExecutor.getInputStream();
		} catch (IOException e) {
			JavaApplication.log(e);
		}

	}

	private void releaseResources() {
		closeStream();
		if (ffmpegExecutor != null) {
			ffmpegExecutor.destroy(false);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		releaseResources();
	}

	/**
	 * Marks the output as complete and the input queue as processed, then frees the pipe and
	 * ffmpeg.
	 */
	@Override
	protected void finishProcessing() {
		finishedAdding();
		
		isInQueueProcessed = true;
		releaseResources();
	}

	/**
	 * Requests a garbage collection every 75 processed frames (75, 150, 225 and so on); the check
	 * above 10 excludes 0.
	 */
	protected void garbageCollect(int processedToQ) {
		if (processedToQ > 10 && processedToQ % DEFAULT_GC_INTERVAL_FRAMES == 0) {
			System.gc();
		}
	}

	public Size getCropSize() {
		return cropSize;
	}

	public int getFramesCountInSection() {
		return framesCountInSection;
	}

	public int getFramesCountOverall() {
		return framesCountOverall;
	}
	
	/**
	 * A section's own job overrides the reader's job, so that section's file and settings are used
	 * for reading it.
	 */
	protected Job getJob(CutSection cs) {
		Job result = job;
		if (cs != null && cs.getJob() != null) {
			result = cs.getJob(); 
		}
		return result;
	}
	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		// Appending the id gives readers with different ids separate thread pools.
		return getClass().getName() + id;
	}

	/**
	 * Argument order matters: the optional -hwaccel auto (option 79) and the input arguments,
	 * including -ss, come before -i so that they apply to the input. They are followed by the
	 * output arguments, BMP frames over image2pipe, and finally - for stdout. -r is set to the
	 * video frame rate with two decimals unless the output arguments already contain -r; if
	 * reading the frame rate throws, -r is left out.
	 */
	private static FfMpegExecutor createExecutor(Job job, List<String> inArgs, List<String> outArgs) {
		FfMpegExecutor ffme = FfMpegExecutor.create();
		
		// option 79: use ffmpeg hardware acceleration
		if (AppOptionsStore.getInstance().getOptionBool(79)) {
			JavaApplication.log("ffmpeg read: -hwaccel auto");
			ffme.addArgument("-hwaccel");
			ffme.addArgument("auto");
		}
		
		for (String s : inArgs) {
			ffme.addArgument(s);
		}
		ffme.addArgument("-i");
		ffme.addArgument(job.getFileName());

		for (String s : outArgs) {
			ffme.addArgument(s);
		}
		ffme.addArgument("-f");
		ffme.addArgument("image2pipe");
		ffme.addArgument("-vcodec");
		ffme.addArgument("bmp");
		
		try {		
			if (outArgs.contains("-r") == false) {
				String fps = StringTools.toString(job.getVideoInfo().getVideo().getFrameRate(), 2);
				ffme.addArgument("-r");
				ffme.addArgument(fps);
			}
			
		} catch (Exception e) {
			
		}
		
		ffme.addArgument("-");
		return ffme;
	}

	public boolean isForceUseOriginalSize() {
		return forceUseOriginalSize;
	}

	/**
	 * A null Mat, or one with zero width or height, cancels the whole pipeline when the reader
	 * belongs to one (otherwise only this reader) and returns false.
	 */
	public boolean isOkOrCancel(Mat result) {
		boolean resultOk = result == null || result.width() == 0 || result.height() == 0 ? false : true;
		if (resultOk == false) {
			String s = "Error: QPR got null or empty Mat, cancelling reader";
			JavaApplication.log(s);
			if (pipeline != null) {
				pipeline.cancel();
			} else {
				cancel();
			}

		}
		return resultOk;
	}

	public boolean isSaveOriginalFrameToI2pMeta() {
		return saveOriginalFrameToI2pMeta;
	}

	@Override
	protected Throwable process(QueueElement element) {
		CutSection cs = null;
		// Any element that is not a cut section leaves cs null, so ffmpeg reads the reader's own
		// job using paramsIn alone.
		if (element != null && element.getElement() instanceof CutSection) {
			framesCountInSection = 0;
			cs = (CutSection) element.getElement();
		}
		
		
		//here we check if the job of the cut section is an image, 
		//in which case it is read directly instead of through ffmpeg
		if ((cs != null && cs.getJob() != null && cs.getJob().isImage())
				) {
			Job job = cs.getJob();
			ImageReader ir = new ImageReader();
			Image2Process ret = ir.read(job);
			ret.setIndex(framesCountOverall);
			
			// An image section becomes one frame repeated for the section's duration: 3000 ms at
			// 25 output fps gives a multiply count of 75.
			double outFps = job.getOutputSettings().getOutFps();
            double sec = cs.getDurationMs(true) / 1000.0;
            int count = (int) (sec * outFps);
			ret.setOutputMultiplyCount(count);
			
			addToOutQueue(ret);
			framesCountOverall++;
            return null;
		}
		
		


		createFfMpeg(getJob(cs), cs);

		int startFrame = 0;
		int processedToQueue = 0;
		if (cs != null) {
			startFrame = cs.getStartFrame();
		}

		BufferedImage bi = null;

		try {
			// The loop ends on cancellation, on end of stream (ImageIO.read returns null), on the
			// frame limit, or on an error returned for a frame that could not be built.
			while (isCancelled() == false) {
				if (useActiveCutSectionForEachFrame) {
					try {
						// In this mode the section is looked up again for every frame from the
						// enabled cut sections, at framesCountOverall shifted by frameOffset; if
						// the lookup throws, the frame gets no section.
						cs = job.getCutSections().getEnabledCutSectionAtFrameIndex(frameOffset + framesCountOverall);
					} catch (Exception e) {
						cs = null;
						JavaApplication.log(e);
					}
				}

				long started = System.currentTimeMillis();
				bi = ImageIO.read(ffmpegInputStream);
				RandomError.exception(0);
				bi = RandomError.makeNull(bi, 0);

				if (!addToOutQueue || bi == null) {
					return null;
				} else {

					Image2Process i2p = processBufferedImageFromFfmpeg(bi, cs, startFrame);
					if (i2p == null) {
						return new Exception("i2p == null");
					} else {
						long computingTime = System.currentTimeMillis() - started;
						i2p.setComputingTime(COMPUTINGTIME, computingTime);
						i2p.setMeta("originalreadsize", new Size(bi.getWidth(), bi.getHeight()));

						// A refused insert cancels the reader, and the loop exits at its next
						// check.
						if (!addToOutQueue(i2p)) {
							cancel();
						}
					}
				}
				
				framesCountOverall++;
				framesCountInSection++;
				
				if (readFramesLimit > 0 && framesCountOverall >= readFramesLimit) {
					break;
				}

				processedToQueue++;

				garbageCollect(processedToQueue);
			}

			return null;
		} catch (Exception e) {
			return e;
		} finally {
			// The pipe is closed after every section, whether reading ended normally or with an
			// exception; the next section starts a new ffmpeg process.
			closeStream();
		}
	}

	protected abstract Image2Process processBufferedImageFromFfmpeg(BufferedImage bi, CutSection cs, int startFrame);

	public void setAddToOutQueue(boolean addToOutQueue) {
		this.addToOutQueue = addToOutQueue;
	}

	public void setForceUseOriginalSize(boolean forceUseOriginalSize) {
		this.forceUseOriginalSize = forceUseOriginalSize;
	}


	public void setReadFramesLimit(int readFramesLimit) {
		this.readFramesLimit = readFramesLimit;
	}

	public void setSaveOriginalFrameToI2pMeta(boolean saveOriginalFrameToI2pMeta) {
		this.saveOriginalFrameToI2pMeta = saveOriginalFrameToI2pMeta;
	}

	/**
	 * Only the first -ss and the value after it are removed, before the section's start and
	 * duration are appended as -ss and -t.
	 */
	private static void addSectionArgs(CutSection cs, List<String> inArgs) {
		int idxStart = -1;
		// check if -ss parameter already in inArgs
		for (int i = 0; i < inArgs.size(); i++) {
			if (inArgs.get(i).equals("-ss")) {
				idxStart = i;
				break;
			}
		}
		if (idxStart >= 0) {
			// yes, remove the old -ss and its value
			inArgs.remove(idxStart);
			inArgs.remove(idxStart);
		}

		// add the new start and duration
		inArgs.add("-ss");
		inArgs.add(StringTools.getMsToTimeString(cs.getStartMs()));
		inArgs.add("-t");
		inArgs.add(StringTools.getMsToTimeString(cs.getDurationMs(false)));
	}

	public void setShowInfoObserver(Delegs.IntDoubleObserver showInfoObserver) {
		this.showInfoObserver = showInfoObserver;
	}

	/**
	 * frameOffset shifts the frame index used for the per-frame cut section lookup.
	 */
	public void setUseActiveCutSectionForEachFrame(boolean useActiveCutSectionForEachFrame, int frameOffset) {
		this.useActiveCutSectionForEachFrame = useActiveCutSectionForEachFrame;
		this.frameOffset = frameOffset;
	}
	
}
