/*
 * Converts a Job's filter settings, output settings and cut sections into an XML string, and reads
 * such a string back into an existing Job. On the writing side, getXml(Job) emits a job element
 * that holds the job-level filter blocks from appendJobParts, then an output block, then a
 * sections block in which each section repeats the same filter blocks for its own JobParts. On the
 * reading side, parseXml(Job,String,boolean) builds a DOM and walks the root's children: every
 * child goes to parseJobPart, and output and sections children also get their own handling. Each
 * tag name written here must match the name the parser looks for, including tags that differ from
 * the Java property names. Persistence on the job is switched off while parsing and switched back
 * on in a finally block.
 */
package org.op.video.job.copypaste;

import java.awt.Color;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Takes the open, openClose and close writers and the getChildNodeValue readers from BaseXml, and
 * uses them on both the writing and the parsing side.
 */
public class JobXml extends BaseXml {

	/**
	 * The root tag and the metadata tag names are constants because getXml and parseOutputSettings
	 * both use them, so the two sides always agree on these names.
	 */
	public static final String S_JOB = "job";
	public static final String S_META_ARTIST = "metaartist";
	public static final String S_META_ENABLED = "metaenable";
	public static final String S_META_TITLE = "metatitle";
	public static final String S_META_COPYRIGHT = "metacopyright";
	public static final String S_META_COMMENT = "metacomment";

	
	
	/* JobParts to Xml **************************************************************************/
	
	private void appendJobParts(JobParts jp, StringBuilder output) {

		
		
		// Appends one element per filter, each opened with an enabled attribute and holding one
		// child element per setting. Both getXml(Job) and the section loop call this, so the same
		// blocks appear at job level and inside every section. Any block added here also needs a
		// branch in parseJobPart, which picks its branch by element name and skips names it does
		// not know.
		output.append(open("jpColor","enabled",jp.getColor().isEnabled()));
		output.append(openClose("saturation",jp.getColor().getSaturation()));
				
		output.append(openClose("levelsLow",jp.getColor().getLevelsLow()));
		
		output.append(openClose("levelsMid",jp.getColor().getLevelsMid()));
		output.append(openClose("levelsHigh",jp.getColor().getLevelsHigh()));
		output.append(openClose("temp",jp.getColor().getTemp()));
		output.append(openClose("tint",jp.getColor().getTint()));
		output.append(openClose("exposure",jp.getColor().getExposure()));		
		output.append(openClose("shadows",jp.getColor().getShadowRecovery()));
		output.append(openClose("highlights",jp.getColor().getHighlightRecovery()));
		
		output.append(openClose("shadowscolstr",jp.getColor().getShadowColorStrength()));
		// The shadow and highlight colours are written as Color values; the parser reads them back
		// with getChildNodeValueColor and falls back to black and white.
		output.append(openClose("shadowscol",jp.getColor().getShadowColor()));
		output.append(openClose("highlightscolstr",jp.getColor().getHighlightColorStrength()));
		output.append(openClose("highlightscol",jp.getColor().getHighlightColor()));
		
		output.append(openClose("blackpoint",jp.getColor().getBlackPoint()));
		output.append(openClose("whitepoint",jp.getColor().getWhitePoint()));
		output.append(openClose("vignette",jp.getColor().getVignette()));
		
		output.append(close("jpColor"));
		

		
		

		output.append(open("jpFisheye","enabled",jp.getFisheye().isEnabled()));

		// When no camera is set, the literal text null is written. On reading, that text goes to
		// the camera library's display-name lookup like any other name, and the lookup's result is
		// stored as is.
		if(jp.getFisheye().getCamera() != null)
			output.append(openClose("camera",jp.getFisheye().getCamera().getDisplayName()));
		else
			output.append(openClose("camera","null"));
		output.append(openClose("strength",jp.getFisheye().getStrength()));
		output.append(close("jpFisheye"));
		
		
		
		output.append(open("jpNoise","enabled",jp.getNoise().isEnabled()));
		output.append(openClose("denoisedevice",jp.getNoise().getDenoiseDevice()));
		output.append(openClose("strength",jp.getNoise().getStrength()));
		output.append(openClose("multiframes",jp.getNoise().isMultiFrames()));
		output.append(close("jpNoise"));
		
		output.append(open("jpRotate","enabled",jp.getRotateCrop().isEnabled()));
		output.append(openClose("angle",jp.getRotateCrop().getAngle()));
		output.append(openClose("aspectlocked",jp.getRotateCrop().isAspectRatioLocked()));
		output.append(openClose("aspecth",jp.getRotateCrop().getAspectH()));
		output.append(openClose("aspectw",jp.getRotateCrop().getAspectW()));
		// The crop rectangle is split into four plain children. When these are absent,
		// parseJobPart falls back to x=0, y=0, w=1, h=1.
		output.append(openClose("x",jp.getRotateCrop().getCropRect().x));
		output.append(openClose("y",jp.getRotateCrop().getCropRect().y));
		output.append(openClose("w",jp.getRotateCrop().getCropRect().w));
		output.append(openClose("h",jp.getRotateCrop().getCropRect().h));
		output.append(openClose("flipH",jp.getRotateCrop().isFlipH()));
		output.append(openClose("flipV",jp.getRotateCrop().isFlipV()));
		output.append(close("jpRotate"));
		
		
		output.append(open("jpShake","enabled",jp.getShake().isEnabled()));
		// Shake sensitivity is stored under the tag strength, and parseJobPart reads the same tag
		// back into setSensitivity.
		output.append(openClose("strength",jp.getShake().getSensitivity()));
		output.append(openClose("nrframes",jp.getShake().getSmoothNrFrames()));
		output.append(openClose("adaptive",jp.getShake().isAdaptiveCrop()));
		output.append(close("jpShake"));
		
		output.append(open("jpSharpen","enabled",jp.getSharpen().isEnabled()));
		output.append(openClose("strength",jp.getSharpen().getStrength()));
		output.append(close("jpSharpen"));
		
		output.append(open("jpFlicker","enabled",jp.getFlicker().isEnabled()));
		output.append(openClose("thresh",jp.getFlicker().getThreshold()));
		output.append(openClose("window",jp.getFlicker().getWindow()));
		output.append(close("jpFlicker"));
		
		JobPartWatermark jpWatermark = jp.getWatermark();
		// This element is named watermark, without the jp prefix the other blocks use, and the
		// parser matches that exact name.
		output.append(open("watermark","enabled",jpWatermark.isEnabled()));
		output.append(openClose("id",jpWatermark.getWatermarkId()));
		output.append(openClose("alpha",jpWatermark.getAlpha()));		
		output.append(openClose("halign",jpWatermark.gethAlign()));
		output.append(openClose("valign",jpWatermark.getvAlign()));	
		output.append(openClose("size",jpWatermark.getSize()));		
		output.append(close("watermark"));
		
		output.append(open("jpEffect","enabled",jp.getEffect().isEnabled()));
		output.append(openClose("effect",jp.getEffect().getEffectName()));
		// Effect opacity is written under strength, which parseJobPart maps back to setOpacity
		// with a fallback of 1.0.
		output.append(openClose("strength",jp.getEffect().getOpacity()));
		output.append(openClose("blend",jp.getEffect().getBlendMode()));
		output.append(close("jpEffect"));
		
		output.append(open("jpSpeed","enabled",jp.getSpeed().isEnabled()));
		output.append(openClose("speed",jp.getSpeed().getSpeed()));
		output.append(close("jpSpeed"));
		
		output.append(open("jpText","enabled",jp.getText().isEnabled()));
		// Each overlay is serialized by getXml(TextOverlay). An exception from one overlay is
		// swallowed, so that overlay is left out and the loop goes on with the next one.
		for(int i = 0;i < jp.getText().getTextList().size();i++) {
			try{			
				output.append(getXml(jp.getText().getTextList().get(i)));
			}catch(Exception e){}
		}
		output.append(close("jpText"));
		
		output.append(open("maskedoverlay","enabled",jp.getMaskedOverlay().isEnabled()));
		// Both the file name and the frame index are written. The parser calls both setters in
		// this order and passes its loadOverlay flag to each.
		output.append(openClose("filename",jp.getMaskedOverlay().getOverlayFromFile()));
		output.append(openClose("index",jp.getMaskedOverlay().getOverlayFromVideoFrameIndex()));
		output.append(close("maskedoverlay"));
		
		JobPartRoundedCorners jpRoundedCorners = jp.getRoundedCorners();
		output.append(open("jpRoundedCorners","enabled",jpRoundedCorners.isEnabled()));
		output.append(openClose("radius",jpRoundedCorners.getRadius()));
		output.append(openClose("color",jpRoundedCorners.getColor()));
		output.append(close("jpRoundedCorners"));
		
		JobPartTiltShift jpTiltShift = jp.getTiltShift();
		output.append(open("jpTiltShift","enabled",jpTiltShift.isEnabled()));
		output.append(openClose("x",jpTiltShift.getX()));
		output.append(openClose("y",jpTiltShift.getY()));
		output.append(openClose("strength",jpTiltShift.getStrength()));
		output.append(openClose("alpha",jpTiltShift.getAlpha()));
		output.append(openClose("hiqual",jpTiltShift.isHiQuality()));
		output.append(openClose("zoom",jpTiltShift.isZoom()));
		output.append(openClose("size",jpTiltShift.getSize()));
		output.append(close("jpTiltShift"));
	}
	
	/**
	 * Returns true only when the node has an enabled attribute whose value parseBoolean accepts as
	 * true, which means "true" in any letter case. Text nodes have no attributes, so getAttributes
	 * returns null there and the resulting exception is caught; a missing attribute ends the same
	 * way, and both cases give false.
	 */
	private static boolean isEnabledAttr(Node node) {
		boolean enabled = false;
		try {
			String enabledStr = node.getAttributes().getNamedItem("enabled").getNodeValue();
			enabled = Boolean.parseBoolean(enabledStr);
		}catch(Exception e){}
		return enabled;
	}
	
	/**
	 * A null job gives an empty string. Otherwise the order inside the job element is: filter
	 * blocks, output, sections. parseXml does not depend on this order, because it handles each
	 * child by name.
	 */
	public String getXml(Job job) {
		if(job == null) return "";
		JobParts jp = job.getJobParts();
		OutputSettings outSettings = job.getOutputSettings();
		StringBuilder output = new StringBuilder();
		output.append(open(S_JOB));
		appendJobParts(jp,output);
		
		// Passes the job's own OutputSettings, so the output block also gets the job's interlaced
		// flag.
		output.append(getXml(job,outSettings));
		
		output.append(open("sections"));
		// Each section writes its frame range and flags, then a full set of filter blocks. These
		// blocks become children of the section element, and parseXml sends each of them to
		// parseJobPart with the section's own JobParts.
		for(CutSection section : job.getCutSections().getList()) {
			output.append(open("section"));
			output.append(openClose("start", section.getStartFrame()));
			output.append(openClose("end", section.getEndFrame()));
			output.append(openClose("enabled", section.isEnabled()));
			// isMergeOwnJobPartsWithJob is stored under overridefilters, and parseXml reads that
			// tag back into setMergeOwnJobPartsWithJob.
			output.append(openClose("overridefilters", section.isMergeOwnJobPartsWithJob()));
			appendJobParts(section.getJobParts(),output);
			output.append(close("section"));
		}
		output.append(close("sections"));
		
		output.append(close(S_JOB));
		return output.toString();
	}
	
	/**
	 * The job may be null, in which case the interlaced element is left out; s is dereferenced
	 * right away, so it must not be null. The codec is written by its display name, which
	 * parseOutputSettings passes to OutputCodec.getCodec.
	 */
	public String getXml(Job job,OutputSettings s) {
		StringBuilder output = new StringBuilder();
		output.append(open("output"));
		if(job != null) output.append(openClose("interlaced",job.isInterlaced()));
		output.append(openClose("format", s.getOutCodec().getDisplayName()));
		output.append(openClose("quality",s.getQuality()));
		Size size = s.getOutSize();
		// The size components are doubles, and the int cast drops the fraction, so a width of
		// 1920.7 is written as 1920.
		output.append(openClose("width",(int)size.width));
		output.append(openClose("height",(int)size.height));
		output.append(openClose("fps",s.getOutFps()));
		output.append(openClose("remaudio",s.isRemoveAudio()));
		output.append(openClose("sectionsindiv",s.isExportSectionsIndividually()));
		output.append(openClose("outimgasvideodur",s.getImageOutputAsVideoDurationS()));
		output.append(openClose("volume", s.getAudioVolume()));
		output.append(openClose("music", s.getMusicStream()));
		output.append(openClose(S_META_ENABLED, s.getMeta().isEnabled()));
		output.append(openClose(S_META_ARTIST, s.getMeta().getArtist()));
		output.append(openClose(S_META_TITLE, s.getMeta().getTitle()));
		output.append(openClose(S_META_COPYRIGHT, s.getMeta().getCopyright()));
		output.append(openClose(S_META_COMMENT, s.getMeta().getComment()));
		output.append(openClose("loop", s.getLoopCount()));
		output.append(openClose("finaldelay", s.getFinalDelayMs()));
		output.append(openClose("bounce", s.isBounce()));
		output.append(close("output"));
		return output.toString();
	}
	
	/**
	 * Writes one textpiece element with the overlay's frame range and the FormattedText fields
	 * that parseFormattedText reads back. The start and end values are read separately by the
	 * jpText branch of parseJobPart.
	 */
	public String getXml(TextOverlay text) {
		StringBuilder output = new StringBuilder();
		output.append(open("textpiece"));
		output.append(openClose("start", text.getStartFrame()));
		output.append(openClose("end", text.getEndFrame()));
		output.append(openClose("color",text.getText().getColorText()));		
		output.append(openClose("colorstroke",text.getText().getColorStroke()));
		output.append(openClose("font",text.getText().getFont()));
		output.append(openClose("halign",text.getText().gethAlign()));
		output.append(openClose("valign",text.getText().getvAlign()));
		output.append(openClose("text",text.getText().getText()));
		output.append(openClose("stroke",text.getText().isStroke()));
		output.append(close("textpiece"));
		return output.toString();
	}
	
	/* Xml to JobParts **************************************************************************/
		
	public void parseFormattedText(Node node,FormattedText text) {
		// Fills an existing FormattedText from the children of a textpiece node. It passes
		// fallbacks of 0 for halign, 3 for valign, and FormattedText's default colours for the
		// text and stroke colours. The frame range is left to the caller.
		text.setColorText(getChildNodeValueColor(node, "color", FormattedText.DEFAULT_COLOR_TEXT));
		text.setColorStroke(getChildNodeValueColor(node, "colorstroke", FormattedText.DEFAULT_COLOR_STROKE));
		text.setFont(getChildNodeValueFont(node, "font"));
		text.sethAlign(getChildNodeValueInt(node, "halign",0));
		text.setvAlign(getChildNodeValueInt(node, "valign",3));
		text.setText(getChildNodeValueString(node, "text"));
		text.setStroke(getChildNodeValueBool(node, "stroke"));
	}

	private void parseJobPart(Node node,JobParts jp,boolean loadOverlay) {		
		// The enabled attribute is read before the branch, so every filter type gets it the same
		// way. Nodes whose name matches no branch, such as output, sections, start or whitespace
		// text, are silently ignored.
		boolean enabled = isEnabledAttr(node);
		String nodeName = node.getNodeName();

		if(nodeName.equals("jpColor")) {
			
				
				jp.getColor().setEnabled(enabled);
				// Passes a fallback of 1.0 for saturation and 0 for exposure. Temp, tint and the
				// recovery values use the overload without a fallback.
				jp.getColor().setSaturation(getChildNodeValueDouble(node, "saturation", 1.0));

				
				jp.getColor().setExposure(getChildNodeValueDouble(node, "exposure", 0));
				
				jp.getColor().setTemp(getChildNodeValueInt(node, "temp"));
				jp.getColor().setTint(getChildNodeValueInt(node, "tint"));
				jp.getColor().setShadowRecovery(getChildNodeValueInt(node, "shadows"));
				jp.getColor().setHighlightRecovery(getChildNodeValueInt(node, "highlights"));
				// The three levels values are read one by one but set together in a single
				// setLevels call, in the order low, mid, high.
				jp.getColor().setLevels(getChildNodeValueDouble(node, "levelsLow"),
										getChildNodeValueDouble(node, "levelsMid"),
										getChildNodeValueDouble(node, "levelsHigh"));
								
				jp.getColor().setShadowColorStrength(getChildNodeValueInt(node, "shadowscolstr"));
				jp.getColor().setHighlightColorStrength(getChildNodeValueInt(node, "highlightscolstr"));
				jp.getColor().setShadowColor(getChildNodeValueColor(node, "shadowscol", Color.black));
				jp.getColor().setHighlightColor(getChildNodeValueColor(node, "highlightscol", Color.white));
				
				jp.getColor().setBlackPoint(getChildNodeValueInt(node, "blackpoint", 0));
				jp.getColor().setWhitePoint(getChildNodeValueInt(node, "whitepoint", 255));
				jp.getColor().setVignette(getChildNodeValueInt(node, "vignette", 0));
				
				
		}else if(nodeName.equals("jpFisheye")) {
			jp.getFisheye().setEnabled(enabled);
			String cameraName = getChildNodeValueString(node, "camera");
			// The camera comes from the shared CameraLibrary instance by display name, the same
			// text the writer produced with getDisplayName.
			Camera camera = CameraLibrary.getInstance().getCameraByDisplayName(cameraName);			
			jp.getFisheye().setCamera(camera);
			double strength = getChildNodeValueDouble(node, "strength",1.0);
			jp.getFisheye().setStrength(strength);
			
		}else if(nodeName.equals("jpNoise")) {

			jp.getNoise().setEnabled(enabled);
			jp.getNoise().setDenoiseDevice(getChildNodeValueString(node, "denoisedevice"));		
			jp.getNoise().setStrength(getChildNodeValueDouble(node, "strength"));
			jp.getNoise().setMultiFrames(getChildNodeValueBool(node, "multiframes"));
			
			
		}else if(nodeName.equals("jpRotate")) {

			// The fallback aspect depends on the owning job's original size. For example, a
			// 1920x1080 source without aspect tags gives setAspect(1920,1080), while a job without
			// an original size falls back to setAspect(1,1).
			Size imageSize = jp.getJob().getOriginalSize();
			if(imageSize != null) {
				int aspectH = getChildNodeValueInt(node, "aspecth", (int)imageSize.height);
				int aspectW = getChildNodeValueInt(node, "aspectw", (int)imageSize.width);
				jp.getRotateCrop().setAspect(aspectW,aspectH);
			}else {
				int aspectW = getChildNodeValueInt(node, "aspectw", 1);
				int aspectH = getChildNodeValueInt(node, "aspecth", 1);
				jp.getRotateCrop().setAspect(aspectW,aspectH);
			}
			jp.getRotateCrop().setAngle(getChildNodeValueDouble(node, "angle"));
			// With no aspectlocked tag, the lock defaults to the opposite of isImage: it is locked
			// for videos and unlocked for still images.
			jp.getRotateCrop().setAspectRatioLocked(getChildNodeValueBool(node, "aspectlocked",!jp.getJob().isImage()));
			jp.getRotateCrop().setFlipV(getChildNodeValueBool(node, "flipV"));
			jp.getRotateCrop().setFlipH(getChildNodeValueBool(node, "flipH"));
			
			double x = getChildNodeValueDouble(node, "x",0);
			double y = getChildNodeValueDouble(node, "y",0);
			double w = getChildNodeValueDouble(node, "w",1);
			double h = getChildNodeValueDouble(node, "h",1);			
			Rectangle4d rect = new Rectangle4d(x,y,w,h);
			jp.getRotateCrop().setCropRect(rect);

			// In this branch the enabled flag is applied after the aspect, angle, flips and crop
			// rectangle are set.
			jp.getRotateCrop().setEnabled(enabled);	
			
		}else if(nodeName.equals("jpShake")) {
			
			jp.getShake().setEnabled(enabled);
			jp.getShake().setSensitivity(getChildNodeValueDouble(node, "strength"));
			jp.getShake().setSmoothNrFrames(getChildNodeValueDouble(node, "nrframes"));
			jp.getShake().setAdaptiveCrop(getChildNodeValueBool(node, "adaptive"));

		}else if(nodeName.equals("jpSharpen")) {		

			jp.getSharpen().setEnabled(enabled);
			jp.getSharpen().setStrength(getChildNodeValueDouble(node, "strength"));
	
		}else if(nodeName.equals("jpFlicker")) {

			jp.getFlicker().setEnabled(enabled);
			// When the window and thresh tags are missing, the flicker values fall back to
			// JobPartFlicker's defaults.
			jp.getFlicker().setWindow(getChildNodeValueInt(node, "window", JobPartFlicker.DEFAULT_WINDOW));
			jp.getFlicker().setThreshold(getChildNodeValueInt(node, "thresh", JobPartFlicker.DEFAULT_THRESH));

			
		}else if(nodeName.equals("watermark")) {
			
			JobPartWatermark jpWatermark = jp.getWatermark();
			jpWatermark.setEnabled(enabled);
			jpWatermark.setAlpha(getChildNodeValueDouble(node, "alpha", JobPartWatermark.DEFAULT_ALPHA));
			jpWatermark.setSize(getChildNodeValueDouble(node, "size", JobPartWatermark.DEFAULT_SIZE));
			jpWatermark.setvAlign(getChildNodeValueInt(node, "valign", JobPartWatermark.DEFAULT_VALIGN));
			jpWatermark.sethAlign(getChildNodeValueInt(node, "halign", JobPartWatermark.DEFAULT_HALIGN));
			// Passes a fallback of -1 for the watermark id when the id tag is missing.
			jpWatermark.setWatermarkId(getChildNodeValueInt(node, "id",-1));
			
		}else if(nodeName.equals("jpEffect")) {
			
			jp.getEffect().setEnabled(enabled);
			jp.getEffect().setEffectName(getChildNodeValueString(node, "effect"));
			jp.getEffect().setOpacity(getChildNodeValueDouble(node, "strength", 1.0));
			jp.getEffect().setBlendMode(getChildNodeValueInt(node, "blend", 0));
			
		}else if(nodeName.equals("jpSpeed")) {
			
			jp.getSpeed().setEnabled(enabled);
			jp.getSpeed().setSpeed(getChildNodeValueDouble(node, "speed",1.0));
			
		}else if(nodeName.equals("jpText")) {
			
			JobPartText jpText = jp.getText();
			jpText.setEnabled(enabled);	
			// The text list is cleared first, so parsing replaces the existing overlays instead of
			// adding to them. Only children named textpiece are used.
			jpText.getTextList().clear();
			NodeList nodeChilds = node.getChildNodes();
			for(int j = 0; j < nodeChilds.getLength(); j++) {
				
				Node pieceNode = nodeChilds.item(j);
				if(pieceNode.getNodeName().equals("textpiece")) {
					// Each piece gets a new FormattedText bound to the text part's job. That text
					// is filled first and then wrapped in a TextOverlay together with the piece's
					// start and end frames.
					FormattedText text = new FormattedText(jpText.getJob());
					parseFormattedText(pieceNode, text);
					int start = getChildNodeValueInt(pieceNode, "start");
					int end = getChildNodeValueInt(pieceNode, "end");
					TextOverlay textOverlay = new TextOverlay(jpText.getJob(),text,start,end);
					jpText.getTextList().add(textOverlay);
				}
			}
			
		}else if(nodeName.equals("maskedoverlay")) {

			jp.getMaskedOverlay().setEnabled(enabled);
			String filename = getChildNodeValueString(node, "filename");
			// loadOverlay is passed through to both overlay setters unchanged.
			jp.getMaskedOverlay().setOverlayFromFile(filename,loadOverlay);
			int index = getChildNodeValueInt(node, "index");
			jp.getMaskedOverlay().setOverlayFromVideoFrameIndex(index,loadOverlay);
			
		}else if(nodeName.equals("jpRoundedCorners")) {
			
			JobPartRoundedCorners jpRoundedCorners = jp.getRoundedCorners();
			jpRoundedCorners.setEnabled(enabled);
			jpRoundedCorners.setRadius(getChildNodeValueDouble(node, "radius", JobPartRoundedCorners.DEFAULT_RADIUS));			
			jpRoundedCorners.setColor(getChildNodeValueColor(node, "color", JobPartRoundedCorners.DEFAULT_COLOR));
			
		}else if(nodeName.equals("jpTiltShift")) {
	
			JobPartTiltShift jpTiltShift = jp.getTiltShift();
			jpTiltShift.setEnabled(enabled);
			jpTiltShift.setX(getChildNodeValueDouble(node, "x", 0.5));
			jpTiltShift.setY(getChildNodeValueDouble(node, "y", 0.5));
			jpTiltShift.setStrength(getChildNodeValueDouble(node, "strength", JobPartTiltShift.DEFAULT_STRENGTH));
			jpTiltShift.setSize(getChildNodeValueDouble(node, "size", JobPartTiltShift.DEFAULT_SIZE));
			jpTiltShift.setAlpha(getChildNodeValueDouble(node, "alpha", JobPartTiltShift.DEFAULT_ALPHA));
			jpTiltShift.setHiQuality(getChildNodeValueBool(node, "hiqual", false));
			jpTiltShift.setZoom(getChildNodeValueBool(node, "zoom", false));
		}
	}
	
	/**
	 * Fills an existing OutputSettings from the output node. It passes fallbacks of 85 for
	 * quality, 25.0 for fps, 1 for the image-as-video duration, 1.0 for volume, false for bounce
	 * and 0 for loop count and final delay. Width and height use the overload without a fallback.
	 * The interlaced flag is read by parseXml, not here.
	 */
	public void parseOutputSettings(Node node,OutputSettings s) {
		s.setOutCodec(OutputCodec.getCodec(getChildNodeValueString(node, "format")));
		s.setQuality(getChildNodeValueInt(node, "quality", 85));
		int width = getChildNodeValueInt(node, "width");
		int height = getChildNodeValueInt(node, "height");
		s.setOutSize(new Size(width,height));
		s.setOutFps(getChildNodeValueDouble(node, "fps", 25.0));
		s.setRemoveAudio(getChildNodeValueBool(node, "remaudio"));
		s.setCutSectionsExportIndividually(getChildNodeValueBool(node, "sectionsindiv"));
		s.setImageOutputAsVideoDurationS(getChildNodeValueDouble(node, "outimgasvideodur",1));
		s.setAudioVolume(getChildNodeValueDouble(node, "volume", 1.0));
		s.setMusicStream(getChildNodeValueString(node, "music"));
		s.getMeta().setEnabled(getChildNodeValueBool(node, S_META_ENABLED));
		s.getMeta().setArtist(getChildNodeValueString(node, S_META_ARTIST));
		s.getMeta().setComment(getChildNodeValueString(node, S_META_COMMENT));
		s.getMeta().setCopyright(getChildNodeValueString(node, S_META_COPYRIGHT));
		s.getMeta().setTitle(getChildNodeValueString(node, S_META_TITLE));
		s.setBounce(getChildNodeValueBool(node, "bounce",false));
		s.setLoopCount(getChildNodeValueInt(node, "loop",0));
		s.setFinalDelayMs(getChildNodeValueInt(node, "finaldelay",0));
	}		
	
	/**
	 * Every top-level node first goes to parseJobPart with the job's own JobParts, then output and
	 * sections get their extra handling. Each node has its own try block, so an exception is
	 * printed and the loop moves on to the next node.
	 */
	public void parseXml(Job job,NodeList nodes,boolean loadOverlay) {
		for(int i = 0; i < nodes.getLength(); i++) {		
			Node node = nodes.item(i);
			try {
				parseJobPart(node, job.getJobParts(),loadOverlay);	
				String nodeName = node.getNodeName();
				if(nodeName.equals("output")) {
					job.setInterlaced(getChildNodeValueBool(node, "interlaced"));
					parseOutputSettings(node, job.getOutputSettings());
				}else if(nodeName.equals("sections")) {
					// Existing cut sections are removed before the parsed ones are added, so the
					// parsed list replaces the old one.
					job.getCutSections().clear();
					NodeList nodeChilds = node.getChildNodes();
					for(int j = 0; j < nodeChilds.getLength(); j++) {						
						Node sectionNode = nodeChilds.item(j);
						if(sectionNode.getNodeName().equals("section")) {
							int start = getChildNodeValueInt(sectionNode, "start");
							int end = getChildNodeValueInt(sectionNode, "end");
							boolean enabled = getChildNodeValueBool(sectionNode, "enabled");
							boolean override = getChildNodeValueBool(sectionNode, "overridefilters");
							// Each CutSection is built for this job and gets its frame range and
							// flags before its own filter blocks are parsed into it.
							CutSection cs = new CutSection(job);
							cs.setStartFrame(start);
							cs.setEndFrame(end);
							cs.setEnabled(enabled);
							cs.setMergeOwnJobPartsWithJob(override);
							
							NodeList sectionChilds = sectionNode.getChildNodes();
							// Every child of the section, including start, end and the flag
							// elements, is passed to parseJobPart, which ignores the names it has
							// no branch for.
							for(int k = 0; k < sectionChilds.getLength(); k++) {		
								parseJobPart(sectionChilds.item(k),cs.getJobParts(),loadOverlay);						
							}	
							job.getCutSections().add(cs);
						}
					}	
					// After all parsed sections have been added, makeSureSectionsExist is called
					// on the job's section list.
					job.getCutSections().makeSureSectionsExist();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses the string and applies it to the given job. Errors are logged through
	 * JavaApplication.log and not rethrown, so a failed parse can leave the job partly updated.
	 * Persistence is turned back on in finally, whether parsing succeeded or not.
	 */
	public void parseXml(Job job,String xml,boolean loadOverlay) {
		try {
			job.setEnablePersistance(false);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// job xml never needs a DTD; refuse it so no external entities get resolved
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// XInclude processing and entity-reference expansion are also turned off on the
			// factory before the builder is created.
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(StringTools.getInputStream(xml));
			Element documentElement = doc.getDocumentElement();
			// Only the root's direct children are walked, and the root's own name is not compared
			// with S_JOB.
			NodeList nodes = documentElement.getChildNodes();
			parseXml(job,nodes,loadOverlay);
		}catch(Exception e) {
			JavaApplication.log(e);
		}finally{
			job.setEnablePersistance(true);			
		}
	}
	
}
