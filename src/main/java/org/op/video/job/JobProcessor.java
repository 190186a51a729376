package org.op.video.job;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.analyzer.VideoAnalyzer;
import org.op.video.job.codec.CodecGif;
import org.op.video.processor.ImageProcessor;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.VideoProcessorPaletteGen;
import org.op.video.processor.VideoProcessorPaletteUse;
import org.op.video.processor.ffmpeg.execute.FfmpegStreamProcessorError;

/**
 * Runs one job: an image, a plain video, or a GIF in two passes. It keeps the current analyzer and
 * video processor in fields so that cancel() can reach them while they run.
 */
public class JobProcessor {

    protected final String outFldr;

    /** Whether was cancelled */
    private volatile boolean cancelled = false;

    /** Skip video processing */
    private final boolean skipVideo;

    /** Video analyzer */
    private volatile VideoAnalyzer analyzer = null;

    /** Video processor */
    private volatile VideoProcessor videoProcessor = null;

    /** Number of retries left for the current pass if exception occurred */
    private int retriesLeft = 2;

    /** Constructor
     * @param outFolder Output folder */
    public JobProcessor(final String outFolder) {
        this(outFolder, false);
    }

    /** Constructor
     * @param outFolder Output folder
     * @param skipVideo Whether to skip video processing
     */
    public JobProcessor(final String outFolder, final boolean skipVideo) {
        this.outFldr = outFolder;
        this.skipVideo = skipVideo;
    }

    /** Cancel. If possible, stop processing. */
    public void cancel() {
        // The flag is set before the running parts are cancelled. processVideo checks it once
        // analysis returns, so processing is skipped even if analysis finished normally.
        cancelled = true;
        // Each field is read once, as processing may clear it meanwhile.
        final VideoProcessor proc = videoProcessor;
        if (proc != null) {
            proc.cancel();
        }
        final VideoAnalyzer anal = analyzer;
        if (anal != null) {
            anal.cancel();
        }
    }

    protected boolean isGif(final Job job) {
        // GIF output is recognised by display name. Any codec whose display name equals a new
        // CodecGif's name takes the two-pass path.
        return job.getOutputSettings().getOutCodec().getDisplayName().equals(new CodecGif().getDisplayName());
    }

    /**
     * Process one job.
     * @param job Job to process
     * @param export
     * @return Whether everything was performed (or false if cancelled)
     */
    public boolean process(final Job job, final boolean export) {
        return process(job, null, null, false, export);
    }
    /**
     * Process one job.
     *
     * @return Whether everything was performed (or false if cancelled)
     */
    public boolean process(final Job job,
            final JobProgress.JobProgressObserver observerProgress,
            final JobPerformance.JobPerformanceObserver observerPerformance,
            final boolean alsoAnalyze, final boolean export) {

        // This processor's output folder replaces the job's own. Written files and the written
        // size from an earlier run are cleared before anything is produced.
        job.getOutputSettings().setOutputFolder(outFldr);
        job.getOutputSettings().clearWrittenOutputData();

        if (job.isImage()) {
            return processImage(job, export);
        } else if (!isGif(job)) {
            return processVideo(job, observerProgress, observerPerformance, alsoAnalyze, export);
        } else {
            // GIF: 1) Create palette
            final File palettesFile = FileTools.createTempFile(JavaApplication.getApp().getAppFolderName(), "png");
            // Pass one writes a palette into the temp file, and pass two reads it from the same
            // path. When the first pass fails, the second is skipped and the job fails.
            if (!processVideo(job,
                    observerProgress, observerPerformance, alsoAnalyze,
                    new VideoProcessorPaletteGen(job, palettesFile.getAbsolutePath()), export)) {
                return false;
            }
            // 2) Use palette
            return processVideo(job,
                    observerProgress, observerPerformance, alsoAnalyze,
                    new VideoProcessorPaletteUse(job, palettesFile.getAbsolutePath()), export);
        }
    }

    protected boolean processImage(final Job job, final boolean export) {
        JavaApplication.log("\nProcess image: " + job.getFileName(false));
        final ImageProcessor imgProc = new ImageProcessor(job, job.getFilters(false));
        return imgProc.process(export);
    }

    protected boolean processVideo(final Job job,
            final JobProgress.JobProgressObserver observerProgress,
            final JobPerformance.JobPerformanceObserver observerPerformance,
            final boolean alsoAnalyze, final boolean export) {

        return processVideo(job, observerProgress, observerPerformance, alsoAnalyze, new VideoProcessor(job), export);
    }

    /**
     * Process one job with the given video processor.
     */
    protected final boolean processVideo(final Job job,
            final JobProgress.JobProgressObserver observerProgress,
            final JobPerformance.JobPerformanceObserver observerPerformance,
            final boolean alsoAnalyze,
            final VideoProcessor videoProc, final boolean export) {

        JavaApplication.log("\nProcess video: " + job.getFileName(false));

        // Analyze
        if (alsoAnalyze || job.getJobParts().needsAnalysis()) {
            // Analysis runs when the caller asks for it or when the job's parts need it. It also
            // runs under skipVideo.
            analyzer = new VideoAnalyzer(job);
            if (observerProgress != null) {
                analyzer.observersProgress.add(observerProgress);
            }
            analyzer.process();
            // Cleared so that a later cancel() does not reach an analyzer that has already
            // finished.
            analyzer = null;
        }

        // Exit when cancelled
        if (cancelled || skipVideo) {
            // With skipVideo the method returns false even when nothing was cancelled.
            return false;
        }

        // Process
        videoProcessor = videoProc;
        if (observerProgress != null) {
            videoProcessor.observersProgress.add(observerProgress);
        }
        if (observerPerformance != null) {
            videoProcessor.observersPerformance.add(observerPerformance);
        }

        // Failure comes back as a returned exception, not a thrown one. Null means success.
        final Exception exc = videoProcessor.process(export);

        if (exc != null) {
            videoProcessor = null;
            // The counter starts at 2 for each pass and is set back when the pass ends. The first
            // two failures retry, and the third gives up.
            retriesLeft--;
            if (retriesLeft >= 0) {
                JavaApplication.log("---RETRYING VideoProc after error----, err=" + exc.getMessage());
                // Waits 5 s, then repeats the whole step with a new processor of the same kind,
                // including analysis when alsoAnalyze is set.
                ThreadTools.sleep(5_000);
                return processVideo(job, observerProgress, observerPerformance, alsoAnalyze, videoProc.newForRetry(), export);
            } else {
                JavaApplication.log("---CANCEL VideoProc after retrying----, err=" + exc.getMessage());
                retriesLeft = 2;

                // Create error message...
                final Exception newExc = JobProcessor.getUserRelevantException(job, exc, "");

                // ... and show
                if (observerProgress != null) {
                    // The message built for the user goes out only through the progress observer.
                    // Without one, the failure only appears in the log.
                    observerProgress.invoke(new JobProgress(newExc));
                }
                return false;
            }
        }

        // Cleared after success, so cancel() no longer reaches this processor.
        videoProcessor = null;
        retriesLeft = 2;

        return true;
    }

    /**
     * Get user relevant exception,
     * add some context information
     */
    private static Exception getUserRelevantException(final Job job, final Exception exc,
            final String msgPrefix) {

        // Get stack trace
        String msgWithStack = StringTools.toStringWithStackTrace(exc);

        final String msg;
        // The search covers the stack trace as well. The marker anywhere in the message or trace
        // selects the write-permission label.
        if (msgWithStack.indexOf(FfmpegStreamProcessorError.PERMDENW) >= 0) {
            msg = msgPrefix + JavaApplication.getLabel("permdenw");
        } else {
            msg = msgPrefix + JavaApplication.getLabel("videoprocerror");
        }
        // Layout: label, then the file name, then the full stack trace, each separated by two
        // StringTools.BR.
        msgWithStack =
                msg + StringTools.BR + StringTools.BR
                + job.getFileName(false) + StringTools.BR + StringTools.BR
                + msgWithStack;

        return new Exception(msgWithStack);
    }

}
