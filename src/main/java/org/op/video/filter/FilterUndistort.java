package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * <p>
 * Filter to correct distortion caused by fisheye lens. <br>
 */
public class FilterUndistort extends FilterBase {

    private CalibData calibData = null;

    private volatile int processedCount = 0;

    private static final String computingTimeLabel = JavaApplication.getLabel("ctundistort");//$NON-NLS-1$

    private Job job = null;

    public FilterUndistort(JobPart jobPart) {
        super(jobPart);
    }

    public void calibrate(String calibFileName) {
        calibData = new Calibrator().calibrate(calibFileName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.op.video.filter.FilterBase#getComputingTimeProcess()
     */
    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.op.video.filter.FilterBase#getReferenceComputeTime()
     */
    @Override
    public int getReferenceComputeTime() {
        return 100;
    }

    @Override
    public void process(Image2Process image2Process) {
        // Jobs are compared by identity; a new job reloads calibration from its camera. This runs
        // before the fisheye check, so the job is tracked even while correction is off. The filter
        // threads share this filter, so the job and its calibration are taken together.
        CalibData calibData;
        synchronized (this) {
            if (image2Process.getJob() != job) {
                initJob(image2Process.getJob());
            }
            calibData = this.calibData;
        }
        if (!image2Process.getJobParts().getFisheye().isEnabled()) {
            return;
        }

        if (!CvTools.isEmpty(image2Process.getMat())) {
            // calibration data attached to the image overrides the camera's
            if (image2Process.getMeta("calibdata") != null) {
                calibData = (CalibData) image2Process.getMeta("calibdata");
            }
            // With no calibration from either source the image passes through unchanged, but it is
            // still counted as processed.
            if (calibData != null) {
                double strength = image2Process.getJobParts().getFisheye().getStrength();
                image2Process.setMat(undistort(image2Process.getMat(), calibData, strength));
            }

            processedCount++;
        }
    }

    public void setCalibData(CalibData calibData) {
        this.calibData = calibData;
    }

    /**
     * Portrait images are corrected as landscape and turned back afterwards. The caller's mat may
     * be turned in place by the first rotation.
     */
    public Mat undistort(Mat mat, CalibData calibData, double strength) {
        boolean rotated = false;

        FilterRotate filterRotate = new FilterRotate(getJobPart());

        // portrait images are turned to landscape before undistorting
        if (mat.height() > mat.width()) {
            filterRotate.rotate90(mat);
            rotated = true;
        }

        // The camera matrix is read after any rotation, so it is scaled to the landscape size.
        Mat camera = calibData.getScaledCamera(mat.size());

        // The coefficients are cloned so scaling them by strength leaves the calibration data
        // untouched. Strength 0 zeroes them, 1 keeps them, and 0.5 halves each one.
        Mat distCoeffs = CvTools.clone(calibData.distortionCoeffs);
        Core.multiply(distCoeffs, new Scalar(strength), distCoeffs);

        Mat undistorted = CvTools.undistort(mat, camera, distCoeffs);

        // Three more quarter turns in the same direction complete a full turn with the first,
        // restoring the original orientation.
        if (rotated) {
            filterRotate.rotate90(undistorted);
            filterRotate.rotate90(undistorted);
            filterRotate.rotate90(undistorted);
        }

        // Only the temporaries made here are released; the input mat is not.
        CvTools.release(distCoeffs);
        CvTools.release(camera);
        return undistorted;
    }

    /**
     * The job is recorded before the lookup, so a job whose camera lookup throws is not retried on
     * every frame. With no camera, the previous calibration stays in use.
     */
    private void initJob(Job job) {
        Camera camera;
        try {
            this.job = job;
            if ((camera = this.job.getJobParts().getFisheye().getCamera()) != null) {
                setCalibData(camera.getCalibData());
            }
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }

}
