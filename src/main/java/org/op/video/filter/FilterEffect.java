package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Applies the part's named effect at its opacity, combined with the frame by its blend mode.
 */
public class FilterEffect extends FilterBase {

	private static final String computingTimeLabel = JavaApplication.getLabel("cteffect");

	public FilterEffect(JobPartEffect jobPart) {
		super(jobPart);
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {
		JobPartEffect part = image2Process.getJobParts().getEffect();
		if (!part.isEnabled() || CvTools.isEmpty(image2Process.getMat())) {
			return;
		}
		// no effect set gives null, also as the text "null" after a copy through JobXml
		Effect effect = new EffectsLibrary().getEffect(part.getEffectName());
		if (effect == null) {
			return;
		}
		Mat mat = image2Process.getMat();
		if (part.getBlendMode() == 0) {
			effect.filter(mat, part.getOpacity());
			return;
		}
		Mat top = CvTools.clone(mat);
		effect.applyFilter(top);
		new ImageBlending().blend(mat, top, ImageBlending.getBlendMode(part.getBlendMode()),
				(float) part.getOpacity());
		CvTools.release(top);
	}
}
