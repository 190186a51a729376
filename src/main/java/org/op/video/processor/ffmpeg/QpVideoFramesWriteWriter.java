/*
 * Feeds processed frames into one running ffmpeg process per output codec and keeps the number of
 * written frames in line with the expected output duration. The constructor creates an OutPipe
 * with its output file for each codec. begin() then runs initFfmpeg, which builds each command
 * line (source or cut-section inputs, silent and music audio inputs, the raw image stream on
 * stdin, audio filters and mappings, output duration) and opens the stdin stream. process() runs
 * on a single thread for each Image2Process, pads a finished cut section with copies of the last
 * frame, and writes the frame bytes to every pipe under a timeout. finishProcessing() pads up to
 * the expected total and closes the pipes, while cancel() kills them and deletes the partial
 * files.
 */
package org.op.video.processor.ffmpeg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobProcessException;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.meta.FileMetaReader;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Size;

public class QpVideoFramesWriteWriter extends QueueProcessor {

	/**
	 * One entry per output codec, in the same order as the codecs and output file lists; the last
	 * entry is the one whose writes advance the frame counters.
	 */
	protected final List<OutPipe> outPipes = new ArrayList<>();

	private VideoInfo videoInfo;

	/**
	 * Error budget for process(): each ordinary write failure costs 1 and each timeout costs 50.
	 * Starting from 75, one timeout is tolerated but a second one fails, and the 75th ordinary
	 * failure fails.
	 */
	private int tolerance = 75;

	public final ArrayList<Delegs.ObjectObserver> observersPerformance = new ArrayList<>();
	private static final String computingTimeLabel = JavaApplication.getLabel("ctwrite");

	/**
	 * Per-frame write timeout, multiplied by the repeat count in writeToStream. It drops to 1000
	 * after the first timeout.
	 */
	private int timeoutMs = 40000;
	/**
	 * Set on a write timeout, so that cancel() keeps the output files instead of deleting them.
	 */
	private boolean timedOut = false;
	/**
	 * Volatile because it is incremented inside the timeout runnable and read by process(),
	 * triggerProgress() and finishProcessing().
	 */
	protected volatile int framesCntTotal = 0;
	/** frame count of last written cut section part */
	protected volatile int framesCntSection = 0;
	/**
	 * Upper bound on frames over the whole output, computed in initFfmpeg; -1 switches the bound
	 * off in writeToStream.
	 */
	private int expectedFrames = -1;
	/**
	 * Extra frames added to the ffmpeg -t duration. It only takes effect if set before begin(),
	 * because initFfmpeg reads it there.
	 */
	private int expectedFramesOffset = 0;
	/**
	 * Compared by reference in process() to detect when frames of a new cut section start
	 * arriving.
	 */
	private CutSection currentSection = null;
	/**
	 * Frame bound for the current section; -1 means it is unknown and disables the per-section
	 * bound.
	 */
	private int expectedFramesSection = -1;
	private final Job job;
	/**
	 * The last buffer written, reused by fillMissingFrames as padding.
	 */
	byte[] lastFrameData = null;
	private Size outputSize;


	/**
	 * Writes the processed frames into one ffmpeg pipe per output codec.
	 * @param queue queue to watch for {@link Image2Process}'s to process
	 * @param job current job
	 * @param outputSize the size of the image file to inject into ffmpeg
	 */
	public QpVideoFramesWriteWriter(final OrderedQueue queue, final Job job, final Size outputSize, final boolean involvesMerging) {
		super(queue);
		this.job = job;
		// Only the pipe objects and file names are set up here; the ffmpeg processes are started
		// later, in begin().
		createOutPipes(job, involvesMerging);
		videoInfo = job.getVideoInfo();
		this.outputSize = outputSize;
	}

	/**
	 * Adds the audio output options. With a filter graph already added, it maps its [a] label.
	 * Otherwise, for a single input (a whole file when the entry is null, or one cut section), it
	 * maps that input's first audio stream through a tempo filter. The speed comes from the first
	 * section's job parts when enabled, otherwise from the job's speed setting. Whether audio
	 * exists is taken from the section's own job, falling back to the main job when the entry is
	 * null.
	 */
	private void addAudioMapping(final OutPipe outPipe, final OutputSettings outputSettings, final List<CutSection> inputFiles, final Job job, final boolean addedAudioFilterComplex) {
		// Skipped entirely when audio is removed or the codec cannot carry audio, so no audio
		// parameters are written either.
		if (outputSettings.isRemoveAudio() || !outPipe.codec.isAudioSupported()) return;
		outPipe.codec.putAudioParams(outPipe.executor, job);

		if (!addedAudioFilterComplex) {
			if (inputFiles.size() == 1) {
				double speed = 1;
				if (inputFiles.size() > 0 && inputFiles.get(0) != null) {
					if (inputFiles.size() == 1) {
						final CutSection cutSection = inputFiles.get(0);
						if (cutSection.isMergeOwnJobPartsWithJob()) {// TODO use proper speed (per video)
							if (cutSection.getJobParts().getSpeed().isEnabled()) speed = cutSection.getJobParts().getSpeed().getSpeed();
						} else {
							if (job.isChangeSpeed(false)) speed = job.getJobParts().getSpeed().getSpeed();
						}
					}
				} else {
					if (job.isChangeSpeed(false)) speed = job.getJobParts().getSpeed().getSpeed();
				}

				boolean containAudio = job.getVideoInfo() != null ? job.getVideoInfo().getAudio() != null : false;
				if (inputFiles.get(0) != null) {
					containAudio = inputFiles.get(0).getJob().getVideoInfo() != null ? inputFiles.get(0).getJob().getVideoInfo().getAudio() != null : false;      // TODO just add silent audio in that case
					final JobPartSpeed speedParts = inputFiles.get(0).getJobParts().getSpeed();
					if (speedParts.isEnabled()) speed = speedParts.getSpeed();
				}
				// Without a source audio stream, no -map for audio is added, so only the mapped
				// video goes out.
				if (containAudio) {
					outPipe.executor.addArgument("-filter:a");
					final String acceleration = tempoFilter(speed);
					outPipe.executor.addArgument( acceleration );
					outPipe.executor.addArgument("-map");
					outPipe.executor.addArgument("0:a:0");
				}
				return;
			} else if (inputFiles.size() == 0) {
				// A cut-section job with no usable sections only maps audio when the job's own
				// video has an audio stream.
				if (job.getVideoInfo() == null || job.getVideoInfo().getAudio() == null) return;
			} else {
				final boolean anySectionHasAudio = anySectionHasAudio(inputFiles);
				final boolean musicAudioUsed = isMusicAudioUsed(job);
				if (!anySectionHasAudio && !musicAudioUsed) return;
			}

		}

		// Reached when a filter graph exists, or in the fall-through cases above; [a] is the final
		// label produced by addAudioFilterComplex.
		outPipe.executor.addArgument("-map"); // TODO instead of audio should add silent sound source
		outPipe.executor.addArgument("[a]"); // TODO instead of audio should add silent sound source
	}

	/**
	 * Builds a single -filter_complex argument that concatenates one audio chunk per enabled
	 * section, in list order. Input indices follow initFfmpeg's order: the section inputs first,
	 * then the silent anullsrc inputs, then the music inputs. Example: section A has audio and
	 * section B is an image. The inputs are 0=A and 1=anullsrc, and the graph is
	 * "[0:a]aformat…,volume=… [avol0]; [avol0] atempo=1.0 [a0]; [1:a] atrim=duration=<B seconds>
	 * [a1]; [a0] [a1] concat=n=2:v=0:a=1 [a]". Returns whether the argument was added.
	 */
	private boolean addAudioFilterComplex(final OutPipe outPipe, final Job job, final List<CutSection> allSections, final List<CutSection> allSectionsReal, final int inputsAdded) {

		if (allSectionsReal.size() <= 0 || job.getOutputSettings().isRemoveAudio() || !outPipe.codec.isAudioSupported()) return false;

		final boolean anySectionHasAudio = anySectionHasAudio(allSections);
		final boolean musicAudioUsed = isMusicAudioUsed(job);

		if (!anySectionHasAudio && !musicAudioUsed) return false;

		outPipe.executor.addArgument("-filter_complex");

		int addedAudioInputs = 0;
		String args = "";
		String mapping = "";
		int withAudio = 0;
		int withoutAudio = 0;
		int disabledEntries = 0;
		// The label number withAudio+withoutAudio counts enabled sections only, so labels run a0,
		// a1, … without gaps. The loop picks silence by the same test addAudioInputs used to count
		// the silent inputs, which keeps the two counts equal.
		for (final CutSection section : allSectionsReal) {
			if (!section.isEnabled()) {
				disabledEntries++;
				continue;
			}
			// withAudio also counts sections that are inputs but have no audio to mix. That keeps
			// [withAudio:a] equal to the section's ffmpeg input index, because every inputFiles
			// entry adds exactly one -i before the silent inputs.
			if (allSections.contains(section) && hasAudioToMix(section)) {
				double speed = 1;
				if (section.getMergedJobParts().getSpeed().isEnabled()) speed = section.getMergedJobParts().getSpeed().getSpeed();
				final String volume = "volume=" + StringTools.toString(section.getJob().getOutputSettings().getAudioVolume(), 2); // TODO needs to add known dB volume to current
				args += "[" + withAudio + ":a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo, " + volume + " [avol" + (withAudio + withoutAudio) + "]; ";
				final String tempo = tempoFilter(speed);
				args += "[avol" + (withAudio + withoutAudio) + "] " + tempo + " [a" + (withAudio + withoutAudio) + "]; ";
			} else {
				// Silence from anullsrc is unbounded, so atrim cuts it to the section's duration
				// so that concat can line it up.
				args += "[" + (allSections.size()+addedAudioInputs) + ":a] atrim=duration="+StringTools.toString(section.getDurationMs(true)/1000d, 3)+" [a" + (withAudio + withoutAudio) + "]; ";
				addedAudioInputs++;
			}
			mapping += "[a" + (withAudio + withoutAudio) + "] ";
			if (allSections.contains(section)) withAudio++; else withoutAudio++;
		}
		// n must equal the number of [aN] labels, which is the count of enabled sections.
		mapping += " concat=n=" + (allSectionsReal.size()-disabledEntries) + ":v=0:a=1 ";
		args += mapping;
		// The music loops are the inputs addAudioInputs added beyond the silent ones used above.
		// It adds none when they cannot be counted, e.g. when the music duration is reported as
		// 0; the audio then goes out without music.
		final int loops = inputsAdded - addedAudioInputs;
		if (loops > 0) { // TODO add fade in and fade out
			args += "[aaudio];"; // TODO just replace the entire audio stream with music if parameter of optional sound usage set to false
			// Music inputs follow all silent inputs. For example, with 2 section inputs, 1 silent
			// input and 3 loops, the music indices are 3, 4 and 5.
			for (int i=0; i<loops; i++) args += "[" + (allSections.size()+addedAudioInputs+i) + ":a]";
			args += " concat=n=" + loops + ":v=0:a=1 [amusicloop];";
			// The concatenated loops are trimmed to the job's output duration, so the music ends
			// with the video.
			args += "[amusicloop] atrim=duration="+StringTools.toString(job.getDurationMs(true, true)/1000d, 3)+" [amusic]; ";
			args += "[aaudio]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=1.0[aaudiofmt];"; // TODO volume from join wizard
			args += "[amusic]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=0.75[amusicfmt];"; // TODO dito volume
			// amerge of two stereo streams yields four channels (c0–c3); pan folds c0+c2 into the
			// left channel and c1+c3 into the right, mixing the section audio with the music.
			args += "[aaudiofmt][amusicfmt]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[a]";
		} else {
			args += "[a]";
		}
		outPipe.executor.addArgument( args );

		return true;
	}

	/**
	 * Adds the extra audio -i inputs and returns how many it added. This count shifts the index of
	 * the stdin video input and of the music inputs in the filter graph.
	 */
	private static int addAudioInputs(final OutPipe outPipe, final Job job, final List<CutSection> allCutSections, final List<CutSection> allCutSectionsReal) {
		int addedInputs = 0;
		// one silent input for every enabled section that has no audio to mix
		int silentInputs = 0;
		for (final CutSection section : allCutSectionsReal) {
			// A section needs silence when it is enabled but either is not a real input (an image,
			// for instance) or has no audio to mix. This mirrors the else branch in
			// addAudioFilterComplex.
			if (section.isEnabled() && (!allCutSections.contains(section) || !hasAudioToMix(section))) silentInputs++;
		}
		for (int i=0; i<silentInputs; i++) {
			outPipe.executor.addArgument("-f");
			outPipe.executor.addArgument("lavfi");
			outPipe.executor.addArgument("-i");
			outPipe.executor.addArgument("anullsrc");
			addedInputs++;
		}

		// Any failure while counting or adding the music (for example, dividing by a zero music
		// duration) leaves only the silent inputs counted.
		try {
			if (job.getOutputSettings().isMusicStreamFileReadable()) {
				final String musicStream = job.getOutputSettings().getMusicStream();
				final int loops = countMusicLoops(job, musicStream);
				for (int i=0; i<loops; i++) {
					addedInputs++;
					outPipe.executor.addArgument("-i");
					outPipe.executor.addArgument(musicStream);
				}
			}
		} catch (final Exception e) {}

		return addedInputs;
	}

	/**
	 * Meta parameters must come before the file name, because ffmpeg applies output options to the
	 * file that follows them.
	 */
	protected void appendOutputfile(final OutPipe pipe, final OutputSettings settings) {
		pipe.codec.putMetaParams(pipe.executor, settings.getJob());
		pipe.executor.addArgument(pipe.outputFile);
	}

	protected void appendPaletteInput(final FfMpegExecutor executor) {
		// dummy for overriding
	}

	protected void appendPaletteUsage(final FfMpegExecutor executor, final String outFps, final List<CutSection> inputFiles, final int addedAudioInputs) {
		// dummy for overriding
	}

	@Override
	public void begin() {
		// The ffmpeg processes and their stdin streams must exist before queue processing starts,
		// since process() writes straight to outPipe.outputStream.
		initFfmpeg();
		super.begin();
	}

	@Override
	public void cancel(final Exception e) {
		// Each process is stopped with destroy(false). After a write timeout the partial files are
		// kept; otherwise they are deleted.
		for (final OutPipe outPipe : outPipes ) {
			outPipe.executor.destroy(false);
			if (!timedOut) {
				final File file = new File(outPipe.outputFile);
				file.delete();
			}
		}
		super.cancel(e);

	}

	@Override
	protected void finishProcessing() {
		JavaApplication.log("Writer finishProcessing() (cancelled="+isCancelled()+"), with "+framesCntTotal+" frames written, "+expectedFrames+" frames expected....");
		// Pads a short output by repeating the last frame, so the file reaches the duration given
		// to ffmpeg with -t. A cancelled export is not padded.
		if ((framesCntTotal < expectedFrames) && !isCancelled()) {
			final int toFill = expectedFrames-framesCntTotal;
			JavaApplication.log("Writer filling expected frames: "+toFill+" frames...");
			try { fillMissingFrames(toFill, -1); } catch (final Exception e) { JavaApplication.log(e); }
			JavaApplication.log("Writer done filling");
		}
		isInQueueProcessed = true;
		// Waits two seconds before closing the pipes, giving ffmpeg time to take in the buffered
		// frames.
		ThreadTools.sleep(2000);
		for (final OutPipe outPipe : outPipes ) {
			JavaApplication.log("qpWW: destroy pipe: "+outPipe.codec.getDisplayName());
			outPipe.executor.destroy(true);
		}

		if (!isCancelled())	JavaApplication.log("FINISHED video export");
		else				JavaApplication.log("CANCELLED video export");

		AppOptionsStore.getInstance().incrementIntOption(58, 1);
	}

	/**
	 * atempo accepts factors only from 0.5 to 2.0, so larger changes are chained. For example, 3.0
	 * becomes "atempo=2.0, atempo=1.5" and 0.25 becomes "atempo=0.5, atempo=0.5".
	 */
	private String tempoFilter(final double speed) {
		if (speed >= 0.5 && speed <= 2.0) return "atempo="+speed;
		else
		if (speed < 0.5) return "atempo=0.5, "+tempoFilter(speed*2);
		else
			return "atempo=2.0, "+tempoFilter(speed/2);
	}

	/**
	 * Rounds up to enough whole copies of the music to cover the job. For example, a 95 s job with
	 * 30 s of music gives 1 + 95000/30000 = 4 loops; the extra is trimmed in the filter graph.
	 */
	private static int countMusicLoops(final Job job, final String musicStream) {
		final MediaFileAnalysis mediaFileAnalysis = new MediaFileAnalysis();
		final long durationMs = mediaFileAnalysis.getDuration(musicStream);
		return (1 + (int)(job.getDurationMs(true, true) / durationMs));
	}

	@Override
	protected int getNrOfThreads() {
		// Frames have to reach ffmpeg's stdin in order, so only one worker thread writes.
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}

	private static boolean anySectionHasAudio(final List<CutSection> allSections) {
		boolean anySectionHasAudio = false;
		for (final CutSection cutSection : allSections) {
			if (cutSection.getJob().getVideoInfo() != null && cutSection.getJob().getVideoInfo().getAudio() != null) {
				anySectionHasAudio = true;
				break;
			}
		}
		return anySectionHasAudio;
	}

	private static boolean isMusicAudioUsed(final Job job) {
		return !job.getOutputSettings().isRemoveAudio() && job.getOutputSettings().isMusicStreamFileReadable();
	}



	/**
	 * Builds and starts one ffmpeg command per pipe. The argument order matters because ffmpeg
	 * numbers inputs by position: section or file inputs, then silent and music inputs, then
	 * "pipe:0" carrying the frames. The video map index is therefore inputFiles.size() +
	 * addedAudioInputs.
	 */
	protected void initFfmpeg() {
		for (final OutPipe outPipe : outPipes) {
			final OutputSettings outputSettings = job.getOutputSettings();
			outputSettings.setWrittenOutputFile(outPipe.codec.getFileExtension(), outPipe.outputFile);
			outputSettings.setWrittenOutputSize(outputSize);

			final double outFps = job.getOutputSettings().getEffectiveOutFps();
			final String inFps = StringTools.toString(outFps, 2);
			outPipe.executor.setLogArguments(true);
			final List<CutSection> inputFiles = new ArrayList<>();

			// A job without cut sections that is not an image uses its whole file as the only
			// input; the null entry marks this case for addAudioMapping.
			if (job.getCutSections().size() == 0 && !job.isImage()) {
				outPipe.executor.addArgument("-i");
				outPipe.executor.addArgument(job.getFileName());
				inputFiles.add(null);
			} else {
				for (final CutSection cutSection : job.getCutSections().getList()) {
					// Disabled and image sections get no -i, so they are absent from inputFiles
					// and receive silent audio instead.
					if (!cutSection.isEnabled() || cutSection.getJob().isImage()) continue;
					outPipe.executor.addArgument("-ss");
					final String ssInMs = StringTools.getMsToTimeString(cutSection.getStartMs());
					outPipe.executor.addArgument(ssInMs);
					outPipe.executor.addArgument("-t");
					final String timeString = StringTools.getMsToTimeString(cutSection.getDurationMs(false));
					outPipe.executor.addArgument(timeString);
					outPipe.executor.addArgument("-i");
					outPipe.executor.addArgument(cutSection.getJob().getFileName());
					inputFiles.add(cutSection);
				}
			}

			// CREATES INPUTS ONCE FOR ALL CUTSECTIONS ----------------
			final int addedAudioInputs = addAudioInputs(outPipe, job, inputFiles, job.getCutSections().getList());
			// ---------------------------

			outPipe.executor.addArgument("-f");
			outPipe.executor.addArgument("image2pipe");
			outPipe.executor.addArgument("-vcodec");
			outPipe.executor.addArgument( outPipe.codec.getFrameEncoder().getVCodec() );
			outPipe.executor.addArgument("-s");
			outPipe.executor.addArgument(((int) outputSize.width)+"x"+((int) outputSize.height));
			outPipe.executor.addArgument("-r");
			// The frame rate is rounded to two decimals and used both as the raw-image input rate
			// and as the output rate.
			outPipe.executor.addArgument(inFps);
			outPipe.executor.addArgument("-i");
			outPipe.executor.addArgument("pipe:0");

			appendPaletteInput(outPipe.executor);

			final boolean addedAudioFilterComplex = addAudioFilterComplex(outPipe, job, inputFiles, job.getCutSections().getList(), addedAudioInputs);

			outPipe.codec.putVideoParams(outPipe.executor, outputSettings.getJob());

			addAudioMapping(outPipe, outputSettings, inputFiles, job, addedAudioFilterComplex);

			int inFileOffset = inputFiles.size();
			outPipe.executor.addArgument("-map");
			outPipe.executor.addArgument((inFileOffset+addedAudioInputs)+":v:0");
			appendPaletteUsage(outPipe.executor, inFps, inputFiles, addedAudioInputs);

			outPipe.executor.addArgument("-y");
			outPipe.executor.addArgument("-r");
			outPipe.executor.addArgument(inFps);
			outPipe.executor.addArgument("-t");
			// The duration is the job length plus the offset in frames converted to seconds. For
			// example, 10000 ms with an offset of 5 at 25 fps gives 10.2 s and an expected 255
			// frames. Every pipe computes the same value, so overwriting expectedFrames is
			// harmless.
			final double durationSec = job.getDurationMs(true, true)/1000d + expectedFramesOffset/outFps;
			final String durationString = StringTools.toString(durationSec, 4);
			outPipe.executor.addArgument(durationString);
			appendOutputfile(outPipe, outputSettings);
			expectedFrames = Math.max(1, (int)Math.round(outFps * durationSec));
			JavaApplication.log("Expected frames for writer: "+expectedFrames+ " ("+inFps+"fps for "+durationSec+"sec)");
			try {
				outPipe.executor.execute(true, "W");
				// Anything ffmpeg reports through its error processor is raised as a
				// JobProcessException on this processor.
				outPipe.executor.getErrorProcessor().observerErrors.add(new Delegs.StringObserver() {
					@Override
					public void invoke(final String message) {
						triggerException(new JobProcessException(message));
					}
				});
				// The stdin stream of the started process; writeToStream writes every frame here.
				outPipe.outputStream = (BufferedOutputStream) outPipe.executor.getOutputStream();
			} catch (final IOException e) {e.printStackTrace(); triggerException(e);}
		}
	}

	/**
	 * The output file for codec i is taken at index i of the settings' output file lists, so those
	 * lists follow the codec order.
	 */
	private void createOutPipes(final Job job, final boolean involvesMerging) {
		final OutputSettings outputSettings = job.getOutputSettings();
		final List<String> outFiles = outputSettings.getOutputFiles(true);
		final List<String> plainOutFiles = outputSettings.getOutputFiles(false);
		for (int i=0;i<outputSettings.getOutCodecs().size();i++) {
			final OutputCodecVideo codec = (OutputCodecVideo)outputSettings.getOutCodecs().get(i);
			JavaApplication.log("QpWW: pipe: "+codec.getDisplayName());
			final OutPipe outPipe = new OutPipe(FfMpegExecutor.create(), codec );
			outPipes.add(outPipe);
			String outputFile;
			// When merging, the plain name is used unless it is the source file itself. If
			// the old file cannot be deleted, the regular name is used.
			if (involvesMerging && !plainOutFiles.get(i).equals(job.getFileName())) {
				outputFile = plainOutFiles.get(i);
				new File(outputFile).delete();
				if (new File(outputFile).exists()) outputFile = outFiles.get(i);
			} else outputFile = outFiles.get(i);
			outPipe.outputFile = outputFile;
		}
	}

	/**
	 * The state for one ffmpeg process: its executor, its codec, its target file and, once
	 * initFfmpeg has run, its stdin stream.
	 */
	public class OutPipe {
		OutPipe(final FfMpegExecutor executor, final OutputCodecVideo codec) {
			this.executor = executor;
			this.codec = codec;
		}
		String outputFile = "";
		final FfMpegExecutor executor;
		BufferedOutputStream outputStream;
		final OutputCodecVideo codec;
	}


	/**
	 * True only when the section's job has an audio stream and that job does not remove audio.
	 */
	private static boolean hasAudioToMix(final CutSection section) {
		return !(section.getJob().getVideoInfo() == null || section.getJob().getVideoInfo().getAudio() == null || section.getJob().getOutputSettings().isRemoveAudio());
	}

	/**
	 * Frame rate lookup failures (for example, missing video info) count as a regular frame rate.
	 */
	private boolean isSpecialFrameRate() {
		try {
			if (videoInfo.getVideo().getFrameRate() == FileMetaReader.DEFAULT_FRAMES_UKNOWN) return true;
		} catch (final Exception e) {}
		return false;
	}

	@Override
	protected boolean isThrowExceptionOnFaultyProcess() {
		// Only when the source frame rate is the unknown default are failing frames not raised as
		// exceptions.
		return !isSpecialFrameRate();
	}

	@Override
	protected Throwable process(final QueueElement queueElement) {
		try {
			final long start = System.currentTimeMillis();
			final Image2Process imageP2P = (Image2Process)queueElement;
			// A new section object means the previous one is complete. It is first padded up to
			// its own expected count, then the per-section counter restarts and the new bound is
			// computed.
			if (imageP2P.getCutSection() != currentSection) { // FIXME needs to recognize last section
				try {
					currentSection = imageP2P.getCutSection();
					if (expectedFramesSection > framesCntSection) {
						JavaApplication.log("Writer filling CutSection with "+(expectedFramesSection-framesCntSection)+" frames...");
						try { fillMissingFrames(expectedFramesSection-framesCntSection, imageP2P.getFrameIndex()); } catch (final Exception e) { JavaApplication.log(e); }
						JavaApplication.log("...done filling");
					}
					framesCntSection = 0;
					double outFps = currentSection.getJob().getOutputSettings().getEffectiveOutFps();
					// Merged sections use the merger job's frame rate, because that is the rate of
					// the output being written. For example, 30 fps for 2.5 s gives an expected 75
					// frames.
					if (currentSection.getMergerJob() != null) outFps = currentSection.getMergerJob().getOutputSettings().getEffectiveOutFps();
					final double durationSec = currentSection.getDurationMs(true)/1000d;
					expectedFramesSection = Math.max(1, (int)Math.round(outFps * durationSec));
					JavaApplication.log("Expected frames for section: "+expectedFramesSection+ " ("+outFps+"fps for "+durationSec+"sec)");
				} catch (final Exception e) {
					expectedFramesSection = -1;
				}
			}
			// A repeat count of zero or less drops the frame: nothing is written and its native
			// image memory is released.
			if (imageP2P.getOutputMultiplyCount() <= 0) {
				CvTools.release(imageP2P.getMat());
				return null;
			}
			final byte[] byteBuffer = (byte[]) imageP2P.getMeta("bytebuffer");
			writeImageDataByteBuffertoFfmpeg(imageP2P.getOutputMultiplyCount(), imageP2P.getFrameIndex(), byteBuffer);
			final long stop = System.currentTimeMillis();
			imageP2P.setComputingTime(computingTimeLabel, stop-start);
			notifyObservers(imageP2P);
			return null;
		} catch (final TimeoutException e) {
			// After the first timeout, later writes get only 1000 ms per frame.
			timedOut = true;
			JavaApplication.log("ERROR writing frame - TIMEOUT");
			timeoutMs = 1000;
			tolerance -= 50;
			// Returning null keeps the job running; returning the exception hands the failure to
			// QueueProcessor.
			if (tolerance > 0) return null;
			return e;
		} catch (final Exception e) {
			JavaApplication.log("ERROR writing frame: "+e.getMessage()+", tolerate="+tolerance);
			tolerance--;
			if (tolerance > 0) return null;
			return e;
		}
	}

	public void setExpectedFramesOffset(final int offset) {
		expectedFramesOffset = offset;
	}

	private void notifyObservers(final Image2Process i2p) {
		for (final Delegs.ObjectObserver oo : observersPerformance) oo.invoke(i2p);
	}

	@Override
	protected void triggerProgress() {
		// Requests a garbage collection every 75 progress steps and reports the total written
		// frame count to the progress observers.
		if (progressCounter%75 == 0) System.gc();
		for (final Delegs.IntObserver o : observersProgress) o.invoke(framesCntTotal);
	}

	/** Fills missing frames by repeating the last written frame. */
	private void fillMissingFrames(final int fillerFrameCnt, final int frameIndex) throws TimeoutException, InterruptedException, ExecutionException {
		// Pads with lastFrameData, the buffer most recently written to a pipe.
		writeImageDataByteBuffertoFfmpeg(fillerFrameCnt, frameIndex, lastFrameData);
	}

	protected void writeImageDataByteBuffertoFfmpeg(final int outputMultiplCnt, final int frameIndex, final byte[] byteBuffer) throws TimeoutException, InterruptedException, ExecutionException {
		// Every pipe receives the same bytes, but only the last one advances the counters, so each
		// frame is counted once no matter how many codecs there are.
		for (int i=0; i<outPipes.size(); i++) {
			final boolean isLast = i == outPipes.size()-1;
			writeToStream(outPipes.get(i).outputStream, byteBuffer, outputMultiplCnt, frameIndex, isLast);
		}
	}

	/**
	 * Writes the buffer outputMultiplCnt times, flushing each copy, inside
	 * ThreadTools.executeTimeout with a budget of outputMultiplCnt × timeoutMs. Writing stops
	 * early once the total bound or the section bound is reached (bounds of -1 are ignored), so
	 * extra frames are dropped rather than lengthening the output.
	 */
	protected void writeToStream(final BufferedOutputStream outputStream, final byte[] byteBuffer, final int outputMultiplCnt, final int frameIndex, final boolean countFramesThisTime) throws TimeoutException, InterruptedException, ExecutionException {
		ThreadTools.executeTimeout(new Runnable() {
			@Override
			public void run() {
				for (int i=0; i<outputMultiplCnt; i++) {
					if (framesCntTotal >= expectedFrames && expectedFrames >= 0) {
						JavaApplication.log("Writer got too many frames (expected "+expectedFrames+"), not writing, still left: "+(outputMultiplCnt-1));
						return;
					}
					if (framesCntSection >= expectedFramesSection && expectedFramesSection >= 0) {
						JavaApplication.log("Writer got too many frames for section (expected "+expectedFramesSection+"), not writing, still left: "+(outputMultiplCnt-1));
						return;
					}
					try {
						outputStream.write(byteBuffer); // TODO need to reset when timeout to avoid packet corruption
						lastFrameData = byteBuffer;
						outputStream.flush();
						if (countFramesThisTime) {
							framesCntSection++;
							framesCntTotal++;
						}
					} catch (final Exception e) {
						// Rethrown, so process() counts it against the tolerance.
						e.printStackTrace();
						// Wrapping the checked exception lets it escape Runnable.run; process()
						// then counts it against the tolerance.
						throw new IllegalStateException(e);
					}
				}
			}

		}, (outputMultiplCnt * timeoutMs), "QpVideoFramesWriteWriter - frameindex " + frameIndex);
	}

}
