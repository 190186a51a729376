package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

/**
 * The frame analyzers a job's video analysis runs (on grey frames).
 */
public class FrameAnalyzers {

	private final Job job;

	public FrameAnalyzers(Job job) {
		this.job = job;
	}

	/** Histogram for auto levels */
	public FrameAnalyzer getHistorgram() {
		return new FrameAnalyzerHistogram(0.0003, null);
	}

	/** Background/foreground segmentation: nothing keeps its result, so frames only pass through */
	public FrameAnalyzer getBgFgSegmnenter() {
		return new FrameAnalyzer(null) {
			@Override
			protected void analyze(Image2Process i2p) {
			}

			@Override
			public void putResults(Job job) {
			}
		};
	}

	/** Camera motion from frame to frame, for the shake filter */
	public FrameAnalyzer getTransform() {
		return new Transform(job);
	}

	/**
	 * Tracks corner features from each frame to the next and fits a rigid transform to them. The
	 * result holds per frame its motion from the previous one (the first frame: none), in pixels of
	 * the job's original size.
	 */
	static class Transform extends FrameAnalyzer {

		private final Job job;
		private final List<Trans2D> frameTrans = new ArrayList<>();
		private Mat previous = null;

		Transform(Job job) {
			super(null);
			this.job = job;
		}

		@Override
		protected void analyze(Image2Process i2p) {
			Mat current = i2p.getMat();
			Trans2D t = new Trans2D(0, 0, 0);
			if (previous != null) {
				t = track(previous, current, job.getOriginalSize().width / current.width());
				CvTools.release(previous);
			}
			frameTrans.add(t);
			previous = CvTools.clone(current);
		}

		private static Trans2D track(Mat prev, Mat cur, double scale) {
			MatOfPoint corners = new MatOfPoint();
			MatOfPoint2f prevPts = new MatOfPoint2f(), curPts = new MatOfPoint2f();
			MatOfByte status = new MatOfByte();
			MatOfFloat err = new MatOfFloat();
			Mat affine = null;
			try {
				Imgproc.goodFeaturesToTrack(prev, corners, 200, 0.01, 20);
				if (corners.rows() < 3) {
					return new Trans2D(0, 0, 0);
				}
				prevPts.fromArray(corners.toArray());
				Video.calcOpticalFlowPyrLK(prev, cur, prevPts, curPts, status, err);
				Point[] p0 = prevPts.toArray(), p1 = curPts.toArray();
				byte[] ok = status.toArray();
				List<Point> from = new ArrayList<>(), to = new ArrayList<>();
				for (int i = 0; i < ok.length; i++) {
					if (ok[i] != 0) {
						from.add(p0[i]);
						to.add(p1[i]);
					}
				}
				if (from.size() < 3) {
					return new Trans2D(0, 0, 0);
				}
				MatOfPoint2f f = new MatOfPoint2f(from.toArray(new Point[0])), g = new MatOfPoint2f(to.toArray(new Point[0]));
				affine = Calib3d.estimateAffinePartial2D(f, g);
				CvTools.release(f);
				CvTools.release(g);
				if (affine.empty()) {
					return new Trans2D(0, 0, 0);
				}
				double a = Math.atan2(affine.get(1, 0)[0], affine.get(0, 0)[0]);
				return new Trans2D(affine.get(0, 2)[0] * scale, affine.get(1, 2)[0] * scale, a);
			} finally {
				CvTools.release(List.of(corners, prevPts, curPts, status, err));
				CvTools.release(affine);
			}
		}

		@Override
		protected void finishProcessing() {
			CvTools.release(previous);
			previous = null;
		}

		@Override
		public void putResults(Job job) {
			if (!isCancelled() && frameTrans.size() > 0) {
				job.getAnalysisData().setFrameTransList(frameTrans);
			}
		}
	}
}
