/*
 * Renders the frame's texts with Java2D. The frame Mat is turned into a BufferedImage, each
 * non-empty text is laid out line by line and painted as an outline shape, and the image is
 * converted back and copied into the frame's Mat. process works out the font scale and margin once
 * per frame and passes them to draw, which does the layout and painting. The preview flag only
 * changes the rendering hint, trading quality for speed.
 */
package org.op.video.filter;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Draws the texts of JobPartText that are shown at the frame: font, colour, optional stroke and
 * alignment (h 0 left, 2 right, else centred; v 3 top, 4 bottom, else centred), inside a margin of
 * 5% of the shorter side. Font sizes are for the job's original size and scale with the frame.
 */
public class FilterText extends FilterBase {

	private static final String computingTimeLabel = JavaApplication.getLabel("cttext");

	private final boolean forPreview;

	public FilterText(JobPartText jobPart, boolean forPreview) {
		super(jobPart);
		this.forPreview = forPreview;
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {
		JobPartText part = image2Process.getJobParts().getText();
		Mat mat = image2Process.getMat();
		if (!part.isEnabled() || CvTools.isEmpty(mat)) {
			return;
		}
		List<FormattedText> texts = part.getTextAtFrame(image2Process.getFrameIndex());
		if (texts.isEmpty()) {
			return;
		}

		BufferedImage img = CvTools.getImage(mat);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				forPreview ? RenderingHints.VALUE_RENDER_SPEED : RenderingHints.VALUE_RENDER_QUALITY);
		double scale = 1;
		Size originalSize = image2Process.getJob().getOriginalSize();
		if (originalSize != null && originalSize.width > 0) {
			// For example, a 960 px preview of a 1920 px job gives 0.5. Without a usable original
			// size, fonts keep their stored size.
			scale = mat.width() / originalSize.width;
		}
		// For example, 54 px on a 1920x1080 frame.
		int margin = (int) (Math.min(mat.width(), mat.height()) * 0.05);
		for (FormattedText text : texts) {
			if (text.getText() == null || text.getText().isEmpty()) {
				continue;
			}
			draw(g, text, scale, mat.width(), mat.height(), margin);
		}
		g.dispose();

		// copyTo writes the drawing into the Mat the frame already holds instead of setting a new
		// one.
		Mat drawn = CvTools.getMat(img);
		drawn.copyTo(mat);
		CvTools.release(drawn);
	}

	private static void draw(Graphics2D g, FormattedText text, double scale, int width, int height, int margin) {
		Font font = text.getFont();
		font = font.deriveFont((float) (font.getSize2D() * scale));
		FontRenderContext frc = g.getFontRenderContext();
		String[] lines = text.getText().split("\n");
		TextLayout[] layouts = new TextLayout[lines.length];
		float blockHeight = 0;
		for (int i = 0; i < lines.length; i++) {
			// an empty line keeps its height
			layouts[i] = new TextLayout(lines[i].isEmpty() ? " " : lines[i], font, frc);
			// The line heights are summed so that vertical alignment can place the whole block
			// rather than a single line.
			blockHeight += layouts[i].getAscent() + layouts[i].getDescent() + layouts[i].getLeading();
		}

		float y;
		if (text.getvAlign() == 3) {
			y = margin;
		} else if (text.getvAlign() == 4) {
			y = height - margin - blockHeight;
		} else {
			y = (height - blockHeight) / 2;
		}
		// The stroke width is a twelfth of the scaled font size and at least 1, for example 2 for
		// a 24 pt font.
		BasicStroke stroke = new BasicStroke(Math.max(1f, font.getSize2D() / 12f), BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND);
		for (TextLayout layout : layouts) {
			float lineWidth = (float) layout.getAdvance();
			float x;
			if (text.gethAlign() == 0) {
				x = margin;
			} else if (text.gethAlign() == 2) {
				x = width - margin - lineWidth;
			} else {
				x = (width - lineWidth) / 2;
			}
			// y moves from the line's top to its baseline before drawing, and on to the next
			// line's top afterwards.
			y += layout.getAscent();
			Shape outline = layout.getOutline(AffineTransform.getTranslateInstance(x, y));
			// The stroke is drawn before the fill, so the filled glyphs cover the inner half of
			// the outline.
			if (text.isStroke()) {
				g.setColor(text.getColorStroke());
				g.setStroke(stroke);
				g.draw(outline);
			}
			g.setColor(text.getColorText());
			g.fill(outline);
			y += layout.getDescent() + layout.getLeading();
		}
	}
}
