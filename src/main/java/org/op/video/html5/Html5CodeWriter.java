/*
 * Builds an HTML5 video snippet for a finished job and saves it as video.html beside the written
 * output. writeHtml drives the work: it sizes the video tag from the options or from the written
 * output size, adds a poster, moves each written output file into a 'files' subfolder while adding
 * a source tag for it, and can add a Flash fallback object for the H.264 MP4 copy. The result is
 * kept so getWrittenHtml can return it. The static helpers share only the job's output location,
 * through getFilesFolder, so the job's output must already be written before writeHtml runs.
 */
package org.op.video.html5;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class Html5CodeWriter {
	/**
	 * The placeholders WIDTH, HEIGHT, PATH and AUTOPLAY are filled by plain, case-sensitive string
	 * replacement in writeHtml, so those exact words must not appear anywhere else in this text.
	 */
	private static final String FLASH_FALLBACK_TEMPLATE = new StringBuilder(
			"   <object  type=\"application/x-shockwave-flash\" data=\"http://releases.flowplayer.org/swf/flowplayer-3.2.1.swf\" width=\"WIDTH\" height=\"HEIGHT\">").append(StringTools.BR)
			.append("      <param name=\"movie\" value=\"http://releases.flowplayer.org/swf/flowplayer-3.2.1.swf\">").append(StringTools.BR)
			.append("      <param name=\"allowFullScreen\" value=\"true\">").append(StringTools.BR)
			.append("      <param name=\"wmode\" value=\"transparent\">").append(StringTools.BR)
			.append("      <param name=\"flashvars\" value=\"config={'clip': {'url':'PATH','autoPlay':AUTOPLAY, 'autoBuffering':true }}\">").append(StringTools.BR)
			.append("      <p>If you can read this, your browser does not support video :(</p>").append(StringTools.BR)
			.append("   </object>")
			.toString();

	/**
	 * Empty until writeHtml runs; it is set before the file is saved, so it still holds the
	 * snippet if saving fails.
	 */
	private String								writtenHtml					= "";

	/**
	 * Moves the file into the files folder under a web-safe name, replacing any file already
	 * there, and appends a source tag whose MIME subtype comes from the path's ending; unknown
	 * endings fall back to mp4. Returns the relative path used in the tag, or null after logging
	 * if any step throws.
	 */
	private static String addVideoSource(StringBuilder html, String videoPath, Job job) {
		try {
			File orgFile = new File(videoPath);

			String fileName = StringTools.getWebSafeFileName(FileTools.getFileName(videoPath));
			File newFile = new File(getFilesFolder(job), fileName);
			if (newFile.exists()) {
				newFile.delete();
			}

			FileTools.copyFile(orgFile, newFile);
			// The original is deleted only after the copy call returns.
			orgFile.delete();

			String retVideoPath = "files/" + fileName;

			html.append("   <source src=\"" + retVideoPath + "\" type=\"video/");
			String type = "mp4";

			// Example: 'clip.OGV' lowercases to a path ending in 'ogv', giving type video/ogg.
			String toLower = videoPath.toLowerCase();
			if (toLower.endsWith("mp4")) {
				type = "mp4";
			} else if (toLower.endsWith("ogv") || toLower.endsWith("ogg")) {
				type = "ogg";
			} else if (toLower.endsWith("webm")) {
				type = "webm";
			}
			html.append(type + "\"/>");
			appendLineBreak(html);

			return retVideoPath;
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}

	private static void appendLineBreak(StringBuilder html) {
		html.append(StringTools.BR);
	}

	/**
	 * A positive override wins; zero or a negative value means the height the encoder wrote is
	 * used, truncated to int.
	 */
	private static int getOutputHeight(Html5Options options, OutputSettings outputSettings) {
		int height;
		if (options.heightOverride > 0) {
			height = options.heightOverride;
		} else {
			height = (int) outputSettings.getWrittenOutputSize().height;
		}
		return height;
	}

	/**
	 * Same rule as the height: a positive override wins, otherwise the written width is used.
	 */
	private static int getOutputWidth(Html5Options options, OutputSettings outputSettings) {
		int width;
		if (options.widthOverride > 0) {
			width = options.widthOverride;
		} else {
			width = (int) outputSettings.getWrittenOutputSize().width;
		}
		return width;
	}

	/**
	 * Resolves to a 'files' folder next to the written output file and creates it on first use.
	 * The relative 'files/' paths in the HTML only resolve because video.html is saved in that
	 * same parent folder.
	 */
	private static File getFilesFolder(Job job) {
		File ret = new File(job.getOutputSettings().getWrittenOutputFile());
		ret = ret.getParentFile();
		ret = new File(ret, "files");
		if (!ret.exists()) {
			ret.mkdirs();
		}

		return ret;
	}

	/**
	 * Accepts two poster forms. An existing file path is copied under a web-safe name. Text such
	 * as 'Frame #120' makes frame 120 be read from the job, resized to the output width and
	 * height, and saved as poster.jpg. Returns the relative path, or null if neither form applies
	 * or a step throws, for example when the number does not parse.
	 */
	private static String getPosterPath(Html5Options options, Job job) {

		try {
			String poster = options.poster;
			File posterFile = new File(poster);
			File newPosterFolder = getFilesFolder(job);

			if (posterFile.exists()) {
				String fileName = StringTools.getWebSafeFileName(FileTools.getFileName(poster));
				File newPosterFile = new File(newPosterFolder, fileName);
				FileTools.copyFile(posterFile, newPosterFile);
				return "files/" + fileName;
			}

			if (poster.startsWith("Frame #")) {
				// Example: 'Frame # 42 ' becomes ' 42 ' once the prefix is removed, and trim then
				// gives 42.
				int frameNr = Integer.parseInt(poster.replace("Frame #", "").trim());

				VideoPlayerFrameSaver fs = new VideoPlayerFrameSaver();
				Mat frame = fs.getFrame(job, frameNr, true);
				int width = getOutputWidth(options, job.getOutputSettings());
				int height = getOutputHeight(options, job.getOutputSettings());
				Mat resized = CvTools.resize(frame, new Size(width, height));
				String fileName = "poster.jpg";
				File newPosterFile = new File(newPosterFolder, fileName);
				CvTools.saveImg(resized, newPosterFile);
				// Both the read frame and its resized copy are released after saving, which frees
				// their OpenCV native memory.
				CvTools.release(frame);
				CvTools.release(resized);
				return "files/" + fileName;
			}

		} catch (Exception e) {
			JavaApplication.log(e);
		}

		return null;
	}

	public String getWrittenHtml() {
		return writtenHtml;
	}

	public void writeHtml(Job job, Html5Options options) {

		OutputSettings outputSettings = job.getOutputSettings();
		Map<String, String> outputFiles = outputSettings.getWrittenOutputFiles();
		String videoPathH264Mp4 = null;

		StringBuilder html = new StringBuilder();

		int width = getOutputWidth(options, job.getOutputSettings());
		int height = getOutputHeight(options, job.getOutputSettings());
		html.append("<video width=\"" + width + "\" height=\"" + height + "\" ");

		if (options.controls) {
			html.append("controls=\"controls\" ");
		}
		if (options.autoplay) {
			html.append("autoplay=\"autoplay\" ");
		}
		if (options.loop) {
			html.append("loop=\"loop\" ");
		}
		if (options.muted) {
			html.append("muted=\"muted\" ");
		}
		if (options.preload) {
			html.append("preload=\"auto\" ");
		} else {
			html.append("preload=\"none\" ");
		}
		// When getPosterPath returns null, the poster attribute is left out, so a bad poster value
		// does not stop the rest of the tag.
		if (options.poster != null) {
			String posterPath = getPosterPath(options, job);
			if (posterPath != null) {
				html.append("poster=\"" + posterPath + "\" ");
			}
		}
		html.append(">");
		appendLineBreak(html);

		// Each written output file becomes one source tag, in map iteration order. The entry whose
		// key matches the H.264 MP4 codec's file extension, ignoring case, is remembered for the
		// Flash fallback.
		for (String key : outputFiles.keySet()) {
			String orgVideoPath = outputFiles.get(key);
			String path = addVideoSource(html, orgVideoPath, job);
			CodecH264Mp4 mp4Codec = new CodecH264Mp4();
			if (key.equalsIgnoreCase(mp4Codec.getFileExtension())) {
				videoPathH264Mp4 = path;
			}
		}

		// The fallback needs the MP4 path, so it is skipped when no MP4 was written or moving it
		// failed.
		if (options.flashFallback && videoPathH264Mp4 != null) {
			String repl = FLASH_FALLBACK_TEMPLATE.replace("WIDTH", "" + getOutputWidth(options, job.getOutputSettings()));
			repl = repl.replace("HEIGHT", "" + getOutputHeight(options, job.getOutputSettings()));

			repl = repl.replace("PATH", videoPathH264Mp4);

			repl = repl.replace("AUTOPLAY", options.autoplay + "");

			html.append(repl);
		}

		html.append("   If you can read this, your browser does not support the video tag :(");
		appendLineBreak(html);
		html.append("</video>");

		appendLineBreak(html);
		appendLineBreak(html);
		html.append("<!--You still need to upload this HTML file and the referenced videos (located in the 'files/' subfolder)"
				+ " to your server. If file paths or names change during upload, make sure to update the above 'source' tags accordingly. This comment can be safely deleted.-->");

		this.writtenHtml = html.toString();
		File f;
		// An IOException here is only logged; writtenHtml already holds the snippet.
		try {
			f = new File(outputSettings.getWrittenOutputFile());
			f = f.getParentFile();
			f = new File(f, "video.html");
			f = new File(FileTools.makeSureDoesNotExist(f.getAbsolutePath()));
			FileTools.saveStringToFile(f, writtenHtml);
		} catch (IOException e) {
			JavaApplication.log(e);
		}
	}
}
