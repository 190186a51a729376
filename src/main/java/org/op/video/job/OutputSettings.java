package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.ArrayTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.codec.CodecGif;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecMjpegMov;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.CodecWmv;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputCodecVideoAsFramesJpg;
import org.op.video.job.codec.OutputCodecVideoAsFramesPng;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPartRotate;
import org.opencv.core.Size;

/**
 * Output settings of one job: codecs, size, fps, audio, file naming, and a record of what was
 * written.
 */
public class OutputSettings {

    /** Copy from into to */
    public static void copy(final OutputSettings from, final OutputSettings to) {
        // Order matters. The codec is set first and then given the source's quality, because
        // setOutCodec would otherwise carry over the target's old quality.
        to.setOutCodec(from.getOutCodec());
        to.getOutCodec().setQuality(from.getOutCodec().getQuality());
        to.setOutFps(from.getOutFps());
        to.setExplicitOutputFile(from.getExplicitOutputFile());
        // Set before the size, because setOutSize reshapes the size when aspect ratio is kept.
        // With it on, the copied size may differ from the source's size.
        to.setKeepAspectRatio(from.keepAspectRatio);
        to.setOutSize(from.getOutSize());
        to.setImageOutputAsVideoDurationS(from.getImageOutputAsVideoDurationS());
        // setMusicStream drops a path that is not a readable file, so the copy may end up empty.
        to.setMusicStream(from.getMusicStream());
        to.setBounce(from.isBounce());
        to.setLoopCount(from.getLoopCount());
        to.setFinalDelayMs(from.getFinalDelayMs());
    }

    public final List<Delegs.VoidObserver> obsSizeChanged = new ArrayList<Delegs.VoidObserver>();

    private double imageOutputAsVideoDurationS = 1;

    /** Minimum size to resize to */
    public static final int MINSIZE = 1;

    /** Maximum size to resize to */
    public static final int MAXSIZE = 10000;

    /** Available output codecs for still images */
    public static final OutputCodecPhoto[] OUT_CODECS_IMG = {
            new CodecJpg(),
            new CodecPng(),
    };
    /** Available output codecs */
    public static final OutputCodecVideo[] OUT_CODECS_VID = {
            new CodecH264Mp4(),
            new CodecMjpegMov(),
            new CodecWebm(),
            new CodecGif(),
            new CodecWmv(),
            new CodecOgg(),
            new CodecUncompressedAvi(),
            new OutputCodecVideoAsFramesJpg(),
            new OutputCodecVideoAsFramesPng(),
    };

    private String outputFolder = "";

    /** Size to resize to */
    private final Size outSize = new Size(-1, -1);

    /** Output codecs */
    private final List<OutputCodec> outCodecs = new ArrayList<OutputCodec>();

    /** Job this settings belong to */
    private final Job job;

    /** Whether to bounce (turn, loop) output after reaching end */
    private boolean bounce = false;

    /** Explicit name of output file, overriding any file name settings */
    private String explicitOutputFile = null;

    /** Remove audio stream */
    private boolean removeAudio = false;

    /** In case of cut sections, export individual sections */
    private boolean exportSectionsIndividually = true;

    /** Force output fps (0 if not set) */
    private double outFps = 0f;

    /** Suffix for output files */
    private String outFileNameSuffix = null;

    /* Meta tags to be written into output */
    private final OutputMeta meta;

    private boolean keepAspectRatio = true;

    /** Audio stream volume value */
    private double audioVolume = 1d;

    /** Audio stream file name */
    private String musicStream = "";

    /** Written output file/s */
    private final ConcurrentHashMap<String, String> writtenOutputFiles = new ConcurrentHashMap<String, String>();

    private int loopCount = 0;
    private int finalDelayMs = 0;

    /** Post processor run on request */
    private OutputPostProcess postProcessor = null;

    /** Written output size. If null, use outSize */
    private Size writtenOutputSize = null;

    /** Constructor. Pass a reference to job */
    public OutputSettings(final Job job) {
        this.job = job;

        // Observe job's parts, they can change the size
        if (this.job != null) {
            final Delegs.VoidObserver newSizeListener = new Delegs.VoidObserver() {
                @Override
                public final void invoke() {
                    notifySizeObservers();
                }
            };
            // Enabling rotate/crop or shake can change the output size, so those toggles also fire
            // the size observers.
            this.job.getJobParts().getRotateCrop().obsEnabledChanged.add(newSizeListener);
            this.job.getJobParts().getShake().obsEnabledChanged.add(newSizeListener);
        }

        // Meta
        this.meta = new OutputMeta();

        // After construction, outCodecs always holds exactly one codec, at index 0.
        resetFormatAndQuality();
    }

    public void clearWrittenOutputData() {
        writtenOutputFiles.clear();
        setWrittenOutputSize(null);
    }

    public double getAudioVolume() {
        return audioVolume;
    }

    public double getEffectiveOutFps() {
        try {
            if (job.isChangeSpeed(false)) {
                return getOutFps();
            } else {
                // Use original frame rate
                return job.getVideoInfo().getVideo().getFrameRate();
            }
        } catch (final Exception e) {
            return getOutFps();
        }
    }

    public long getExpectedOutputSize() {
        // Uses the main codec only.
        return outCodecs.get(0).getExpectedOutSize(this);
    }

    public String getExplicitOutputFile() {
        return explicitOutputFile;
    }

    public int getFinalDelayMs() {
        return finalDelayMs;
    }

    public double getImageOutputAsVideoDurationS() {
        return imageOutputAsVideoDurationS;
    }

    public Job getJob() {
        return job;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public OutputMeta getMeta() {
        return meta;
    }

    public String getMusicStream() {
        return musicStream;
    }

    public OutputCodec getOutCodec() {
        try {
            // Null when the codec list is empty.
            return outCodecs.get(0);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Get output codecs.
     * Index 0 is the main codec (user choice).
     */
    public List<OutputCodec> getOutCodecs() {
        return outCodecs;
    }

    public double getOutFps() {
        return outFps;
    }

    public int getOutHeight() {
        int h = ((int) getOutSize().height);
        // A height outside 1..MAXSIZE is replaced by the rounded original height and stored, so
        // this getter changes outSize. If the original size is unavailable, the value stays as it
        // is.
        if ((h <= 0) || (h > MAXSIZE)) {
            try {
                getOutSize().height = ((int) Math.round(job.getOriginalSize().height));
            } catch (final Exception e) {
            }
        }
        return (int) getOutSize().height;
    }

    /**
     * Get expected output file name for current settings
     */
    public String getOutputFile(final boolean asShown) {
        return getOutputFile(asShown, outFileNameSuffix);
    }

    /**
     * Get expected output file name for current settings
     */
    public String getOutputFile(final boolean asShown, final String suffix) {
        return getOutputFiles(asShown, suffix).get(0);
    }

    /**
     * Get expected output file name for current settings
     */
    public List<String> getOutputFiles(final boolean asShown) {
        return getOutputFiles(asShown, outFileNameSuffix);
    }

    /**
     * Get expected output file names for current settings
     */
    public List<String> getOutputFiles(final boolean asShown, final String suffix) {
        final List<String> files = new ArrayList<String>();
        // The explicit file is used only with exactly one codec. Otherwise one name is derived per
        // codec.
        if ((explicitOutputFile != null) && (outCodecs.size() == 1)) {
            files.add(explicitOutputFile);
        } else {
            for (final OutputCodec codec : outCodecs) {
                // File name alone, but remove path (could be / or \ so use File tool)
                String fileName = new File(job.getFileName(false)).getName();

                // Optional output file name suffix
                if (suffix != null) {
                    // The suffix goes before the last dot. For example, "clip.mov" with "_x"
                    // becomes "clip_x.mov", before the codec's extension replaces "mov".
                    fileName = StringTools.replaceLast(fileName, ".", suffix + ".");
                }
                // Extension of the codec
                fileName = FileTools.replaceExtension(fileName, codec.getFileExtension());
                if (job.getAdditionalNamingInfo().length() > 0) {
                    fileName = FileTools.appendToName(fileName, " " + job.getAdditionalNamingInfo());
                }
                // Build path, in the input file's folder when the output folder is unset or missing
                String of = outputFolder;
                if (!new File(of).exists() || !new File(of).isDirectory()) {
                    of = FileTools.getPath(job.getFileName(false));
                }
                final File path = new File(of, fileName);

                // If asShown, make sure does not exist
                String pathToAdd = path.getAbsolutePath();
                // asShown asks FileTools for a path that does not already exist. Otherwise the
                // plain path is returned.
                if (asShown) {
                    pathToAdd = FileTools.makeSureDoesNotExist(pathToAdd);
                }
                files.add(pathToAdd);
            }
        }
        return files;
    }

    public String getOutputFolder() {
        return outputFolder;
    }

    public Size getOutSize() {
        return outSize;
    }

    /**
     * Get output size taking the current codec into consideration
     *
     * @return Output size - width aligned on 8, height on 2 if the codec requires it
     */
    public Size getOutSizeFixedForCodec() {
        final int w = (int) getOutSize().width;
        final int h = (int) getOutSize().height;
        final Size size = new Size(w, h);

        if (getOutCodec().isSizeFixRequired()) {
            // Make sure width/height are aligned
            if ((w / 8) << 3 != w) {
                size.width = ((w + 1) / 8) << 3;
                size.width = Math.max(8, size.width);
            }
            // An odd height is raised by one, with a floor of 2. For example, 481 becomes 482.
            if ((h / 2) << 1 != h) {
                size.height = (size.height + 1);
                size.height = Math.max(2, size.height);
            }
        }

        return size;
    }

    public int getOutWidth() {
        int w = ((int) getOutSize().width);
        // Same rule as getOutHeight: an out-of-range width is replaced by the original width and
        // stored.
        if ((w <= 0) || (w > MAXSIZE)) {
            try {
                getOutSize().width = ((int) Math.round(job.getOriginalSize().width));
            } catch (final Exception e) {
                // No original size, not an issue here
            }
        }
        return (int) getOutSize().width;
    }

    public int getQuality() {
        try {
            return outCodecs.get(0).getQuality();
        } catch (final Exception e) {
            // 1 when there is no codec.
            return 1;
        }
    }

    /**
     * Return a written out file name.
     *
     * @return Written out file name, or empty if none
     */
    public String getWrittenOutputFile() {
        // ConcurrentHashMap has no defined order, so with several entries any one of them may be
        // returned.
        final Iterator<String> it = writtenOutputFiles.values().iterator();
        if (it.hasNext()) {
            return it.next();
        } else {
            return "";
        }
    }

    public String getWrittenOutputFile(final String inputFilePart) {
        // Null when nothing was written for that key.
        return writtenOutputFiles.get(inputFilePart);
    }

    /**
     * Return output files written so far
     * (Threaded access guaranteed)
     */
    public ConcurrentHashMap<String, String> getWrittenOutputFiles() {
        return writtenOutputFiles;
    }

    /**
     * Return actual size of file reflecting filters change its size
     *
     * @return Actual size of file
     */
    public Size getWrittenOutputSize() {
        // Falls back to the requested size until a written size is recorded.
        // clearWrittenOutputData resets it to null.
        if (writtenOutputSize != null) {
            return writtenOutputSize;
        }
        return getOutSize();
    }

    /** Set fps to input file's fps */
    final void initOutFps() {
        if (!job.isImage()) {
            try {
                // Falls back to 25 fps when the job's fps cannot be read. Images keep their
                // current outFps.
                outFps = job.getFps();
            } catch (final Exception e) {
                // No video? But no issue here
                outFps = 25;
            }
        }
    }

    public boolean isBounce() {
        return bounce;
    }

    /**
     * In case of cut sections: Whether to export individual cut sections,
     * or all sections in a single file.
     *
     * @return Whether sections should be exported individually
     */
    public boolean isExportSectionsIndividually() {
        return exportSectionsIndividually;
    }

    public boolean isMusicStreamFileReadable() {
        try {
            final File f = new File(musicStream);
            if (!f.exists() || !f.isFile() || !f.canRead()) {
                return false;
            } else {
                return true;
            }
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * For codec. Whether to switch width and height, e.g. for 90deg rotation
     */
    public boolean isPhotoSwitchWidthAndHeight() {
        final JobPartRotate rc = job.getJobParts().getRotateCrop();
        if (
                job.isImage() && rc.isEnabled() && rc.is90()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRemoveAudio() {
        return removeAudio;
    }

    /**
     * Whether user wants to resize
     *
     * @return Whether resize is requested
     */
    public boolean isResize() {
        final Size size = getOutSize();
        final int ow = (int) job.getOriginalSize().width;
        final int oh = (int) job.getOriginalSize().height;
        final int nw = (int) size.width;
        final int nh = (int) size.height;
        // Zero or negative requested dimensions mean "not set" and never count as a resize. For
        // example, an original of 1920x1080 with a request of -1x720 counts as a resize.
        if (((nw > 0) && (nw != ow)) || ((nh > 0) && (nh != oh))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For codec. Whether to switch width and height, e.g. for 90deg rotation
     */
    public boolean isVideoSwitchWidthAndHeight() {
        final JobPartRotate rc = job.getJobParts().getRotateCrop();
        if (!job.isImage() && job.isVertical() && rc.isEnabled() && rc.is90()) {
            return true;
        } else {
            return false;
        }
    }

    /** Run a defined post processor */
    public void postProcess() {
        if (postProcessor != null) {
            postProcessor.run();
        }
    }

    public void reset() {
        resetFormatAndQuality();
        removeAudio = false;
        audioVolume = 1d;
        musicStream = "";
        // setOutSize ignores sizes below 1, so if the original size is unusable, the previous
        // output size stays.
        setOutSize(job.getOriginalSize());
        initOutFps();
        job.changed(true);
    }

    /** Reset output format and Q to default */
    protected void resetFormatAndQuality() {
        // Exactly one codec results: JPG for images, H.264/MP4 otherwise, including when there is
        // no job.
        outCodecs.clear();
        if (job == null) {
            // No input file specified
            outCodecs.add(new CodecH264Mp4());
        } else if (job.isImage()) {
            // Image
            outCodecs.add(new CodecJpg());
        } else {
            outCodecs.add(new CodecH264Mp4());
        }
    }

    public void setAudioVolume(final double audioVolume) {
        this.audioVolume = audioVolume;
    }

    /** Set whether to loop output video */
    public void setBounce(final boolean bounce) {
        this.bounce = bounce;
    }

    public void setCutSectionsExportIndividually(final boolean exportSectionsIndividually) {
        this.exportSectionsIndividually = exportSectionsIndividually;
        if (job != null) {
            job.changed(false);
        }
    }

    /** Set explicit output file, overriding any output file settings */
    public void setExplicitOutputFile(final String explicitOutputFile) {
        this.explicitOutputFile = explicitOutputFile;
    }

    public void setFinalDelayMs(final int finalDelayMs) {
        this.finalDelayMs = finalDelayMs;
    }

    public void setImageOutputAsVideoDurationS(final double imageOutputAsVideoDurationS) {
        this.imageOutputAsVideoDurationS = imageOutputAsVideoDurationS;
    }

    public void setKeepAspectRatio(final boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setLoopCount(final int loopCount) {
        this.loopCount = loopCount;
    }

    public void setMusicStream(final String musicStream) {
        this.musicStream = musicStream;
        if (!isMusicStreamFileReadable()) {
            this.musicStream = "";
        }
    }

    public void setOutCodec(final OutputCodec codec) {
        OutputCodec c = null;
        if (outCodecs.size() > 0) {
            c = outCodecs.get(0);
        }
        // The previous main codec's quality, if above 0, is carried over to the new codec.
        int q = -1;
        if (c != null) {
            q = c.getQuality();
        }
        if (job != null && job.isImage()) {
            // Image
            if (ArrayTools.contains(OUT_CODECS_IMG, codec)) {
                c = OutputCodec.getCodec(codec.getDisplayName());
            }
            if (!ArrayTools.contains(OUT_CODECS_IMG, c)) {
                return;
            }
        } else {
            if (!(codec instanceof OutputCodecVideo)) {
                return;
            }
            // For videos, or when there is no job, non-video codecs are ignored. The stored
            // instance is the one looked up by display name, not the argument itself.
            c = OutputCodec.getCodec(codec.getDisplayName());
        }
        if (q > 0) {
            c.setQuality(q);
        }
        // Afterwards the list holds exactly this one codec.
        outCodecs.clear();
        outCodecs.add(c);
        if (job != null) {
            job.changed(false);
        }
    }

    public void setOutFileNameSuffix(final String outFileNameSuffix) {
        this.outFileNameSuffix = outFileNameSuffix;
    }

    public void setOutFps(final double fps) {
        this.outFps = fps;
        if (job != null) {
            job.changed(false);
        }
    }

    public void setOutputFolder(final String outputFolder) {
        this.outputFolder = outputFolder;
        if (job != null) {
            job.changed(false);
        }
    }

    public void setOutSize(final int width, final int height) {
        setOutSize(new Size(width, height));
    }

    /**
     * Set size for output
     *
     * @param size Size
     */
    public void setOutSize(final Size size) {

        // Sanity
        if ((size.width < 1) || (size.height < 1)) {
            return;
        }

        final Size osize = getOutSize();
        final JobPartRotate rc = (job != null) ? job.getJobParts().getRotateCrop() : null;

        // When keeping aspect ratio, only keep width or height (depending which was changed)
        if (keepAspectRatio && (job != null) && (job.getOriginalSize() != null)) {

            // Uses the original aspect ratio, or the rotate/crop adjusted aspect when that part is
            // enabled.
            double aspect = job.getOriginalAspectRatio();

            // But take adjusted size into consideration - e.g. when user fixes
            // cropping, sizes cannot be kept on 1:1 anymore...
            if (rc.isEnabled()) {
                aspect = rc.getAdjustedAspect();
            }

            // The width wins when both dimensions changed. For example, aspect 16/9 with width
            // 1280 gives height 720. If neither dimension changed in whole pixels, the size stays
            // as it is.
            if (((int) osize.width) != ((int) size.width)) {
                osize.width = ((int) size.width);
                osize.height = ((int) Math.round(osize.width / aspect));
            } else if (((int) osize.height) != ((int) size.height)) {
                osize.height = ((int) size.height);
                osize.width = ((int) Math.round(osize.height * aspect));
            }
        } else {
            // Take size as is
            osize.width = ((int) size.width);
            osize.height = ((int) size.height);
        }
        // Make sure we stay within 1x1 and 10k x 10k
        osize.width = (int) MathTools.clamp(osize.width, MINSIZE, MAXSIZE);
        osize.height = (int) MathTools.clamp(osize.height, MINSIZE, MAXSIZE);

        // Observers fire on every accepted call, even when the size did not change.
        notifySizeObservers();

        if (job != null) {
            job.changed(false);
        }

    }

    /** Set a post processor */
    public void setPostProcess(final OutputPostProcess pp) {
        this.postProcessor = pp;
    }

    /**
     * Set quality to all codecs
     *
     * @param q Quality
     */
    public void setQuality(final int q) {
        for (final OutputCodec codec : outCodecs) {
            codec.setQuality(q);
        }
        if (job != null) {
            job.changed(false);
        }
    }

    /**
     * Set output quality to reach the input video size
     */
    public void setQualityToMatchInputSize() {
        if (!job.isImage()) {
            try {

                int best = 0;
                final double targetSize = job.getFileSize();
                // Tries qualities 1..100 and applies each to all codecs. The estimate is
                // multiplied by 1024 before it is compared with the input file size, and a
                // negative estimate stops the search.
                for (int q = 1; q <= 100; q++) {
                    best = q;
                    setQuality(best);
                    final long outputSize = outCodecs.get(0).getExpectedOutSize(this) << 10;
                    if (outputSize < 0) {
                        break;
                    }
                    // At the first quality over the target, the result is rounded down to a
                    // multiple of 5. For example, 37 becomes 35.
                    if (outputSize > targetSize) {
                        // Pick the step below...
                        best = (best / 5) * 5;
                        break;
                    }
                }
                // Make sure we don't go below or above
                setQuality(MathTools.clamp(best, 20, 95));

            } catch (final Exception e) {
                // On failure the codecs keep whatever quality the loop last set.
                JavaApplication.log(e);
            }
        }
    }

    public void setRemoveAudio(final boolean removeAudio) {
        this.removeAudio = removeAudio;
        if (job != null) {
            job.changed(false);
        }
    }

    /**
     * Store a written output file
     *
     * @param inputFilePart Key
     * @param outputFilePart Value
     */
    public void setWrittenOutputFile(final String inputFilePart, final String outputFilePart) {
        // A repeated key overwrites the earlier output file.
        writtenOutputFiles.put(inputFilePart, outputFilePart);
    }

    /**
     * Set actual size of file reflecting filters change its size
     *
     * @param writtenOutputSize Actual size of file
     */
    public void setWrittenOutputSize(final Size writtenOutputSize) {
        this.writtenOutputSize = writtenOutputSize;
    }

    /** Get string representation of settings */
    @Override
    public String toString() {
        // Uses asShown = false, so building the string does not check for existing files.
        return getOutputFiles(false) + ", q=" + getQuality();
    }

    /**
     * Notify all attached observers on size change
     */
    private void notifySizeObservers() {
        // Null entries in the observer list are skipped.
        for (final Delegs.VoidObserver observer : this.obsSizeChanged) {
            if (observer != null) {
                observer.invoke();
            }
        }
    }

}
