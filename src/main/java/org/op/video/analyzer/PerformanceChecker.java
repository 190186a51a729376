/*
 * Runs a one-off image processing benchmark on a background thread and turns the measured time per
 * frame into a recommended video width. The single instance is created when the class is loaded,
 * so the benchmark starts on first use of PerformanceChecker. Until that thread finishes,
 * getRecVideoSize returns -1. After it finishes, it returns the chosen width and the observers in
 * obsCalcDone are invoked once; observers added later are not invoked.
 */
package org.op.video.analyzer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.effects.CvImageAdjustments;
import org.op.opencv.effects.EffectDesert;
import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.filter.FilterUndistort;
import org.op.video.processor.image.QpFilterQueueBuilder;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** estimates a recommended video width from a short image processing benchmark */
public class PerformanceChecker {
	/**
	 * Copy-on-write, so observers can be added from other threads while notifyCalcDone iterates.
	 */
	public List<Delegs.VoidObserver> obsCalcDone = new CopyOnWriteArrayList<Delegs.VoidObserver>();
	
	/**
	 * Volatile, so callers on other threads see the width written by the benchmark thread; -1
	 * means not yet computed.
	 */
	private volatile int recVideoSize = -1;

	private static PerformanceChecker instance = new PerformanceChecker();
	public static PerformanceChecker getInstance() { return instance; }
	
	private PerformanceChecker(){
		// do all calculations in thread
		ThreadTools.runInThread(new Runnable() { @Override public final void run() {
			
			/** average time to process one frame in ms */
			long calcTime = measureCalcTime();
			JavaApplication.log("PerformanceChecker calcTime: "+calcTime+"ms, (target="+TARGET_FRAMETIME+"ms)");
			
			// adapt video size, if necessary
			int availWidth = MAXWIDTH;
			// A failed measurement returns -1, which is not above the target, so the width stays
			// at MAXWIDTH.
			if (calcTime > TARGET_FRAMETIME) {
				// Work grows with pixel area, so width scales with the square root of the time
				// ratio: 80ms against the 20ms target gives sqrt(4)=2 and a width of 960.
				int targetWidth = (int) (MAXWIDTH / Math.sqrt((double)calcTime/(double)TARGET_FRAMETIME));// linear to surface
				targetWidth = MathTools.clamp(targetWidth, MINWIDTH, MAXWIDTH);
				availWidth = CommonVideoRes.getClosestCommonWidth(targetWidth);
			}
			
			JavaApplication.log("PerformanceChecker recsize: "+availWidth+"px wide, (min="+MINWIDTH+"px, max="+MAXWIDTH+"px)");
			recVideoSize = availWidth;
			
			notifyCalcDone();
			
		} });
	}
	
	public static final int MAXWIDTH = 1920;
	public static final int MINWIDTH = 240;
	private static final int TARGET_FRAMETIME = 20;
	
	/** runs a few image filters and measures the calculation time */
	private static long measureCalcTime() {
		Mat image = null;
		try {
			image = CvTools.createMat(MAXWIDTH, MAXWIDTH, CvType.CV_8UC3);
			
			CvImageAdjustments afExpo = new CvImageAdjustments();
			EffectDesert afDesert = new EffectDesert();
			
			// A fixed set of calibration values is built into CalibData, so the undistort step
			// does the work it would on a calibrated video.
			FilterUndistort undistort = new FilterUndistort(null);
			HashMap<String, Double> properties = new HashMap<String, Double>();
			properties.put("w",500.0d);
			properties.put("h",375.0d);
			properties.put("fx",484.5537d);
			properties.put("fy",486.2065d);
			properties.put("cx",249.76040d);
			properties.put("cy",180.6494d);
			properties.put("k1",-1.37274759d);
			properties.put("k2",2.66571189d);
			properties.put("p1",0.001477070d);
			properties.put("p2",-0.002044410d);
			properties.put("k3",-2.57901427d);
			CalibData calibrationData = new CalibData(properties);

			long timeStart = System.currentTimeMillis();
			int loops = 2;
			for (int i=0; i<loops; i++) {
				// Each pass filters a fresh copy, so both loops start from the same unprocessed
				// image; the copy is released at the end of the pass.
				Mat clone = CvTools.clone(image);
				afDesert.applyFilter(clone);
				undistort.undistort(clone, calibrationData, 1.0);
				afExpo.exposure(clone, 2.0);
				CvTools.release(clone);
			}
			long timeEnd = System.currentTimeMillis();
			
			// Total time is divided by the available threads, clamped to 1..4, and then by the
			// loop count: 400ms with 4 threads over 2 loops gives 50ms per frame.
			return (timeEnd - timeStart) / MathTools.clamp(new QpFilterQueueBuilder().getAvailableThreads(new Size(MAXWIDTH, MAXWIDTH)), 1, 4) / loops;
		} catch (Exception e) {
			JavaApplication.log(e);
			return -1;
		} finally {
			// Runs on success and on failure, so the large source image is released either way.
			CvTools.release(image);
		}
	}

	public int getRecVideoSize() { return recVideoSize; }
	
	
	/////////////////////////////////////////////////////////////////////////////
	// observers
	
	private void notifyCalcDone() {
		for (Delegs.VoidObserver listen: obsCalcDone) {
			if (listen != null) {
				listen.invoke();
			}
		}
	}
	
}
