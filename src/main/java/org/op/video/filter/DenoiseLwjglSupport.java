package org.op.video.filter;

/**
 * Which OpenCL devices, by the name the driver reports, run the denoise kernels.
 */
public class DenoiseLwjglSupport {

    /**
     * Device names are the drivers' strings (PoCL names its CPU devices "pthread-" plus the CPU),
     * so no exact names are listed: any named OpenCL device that LwjglClProcessor lists (it lists
     * only devices with image support) runs the single-frame kernel; "cpu" is the CPU denoiser.
     */
    public static boolean isSupported(String deviceName) {
	return deviceName != null && !deviceName.trim().isEmpty() && !deviceName.equals("cpu");
    }

    /**
     * The three-frame kernel reads three images per work-item, which every device that runs the
     * single-frame kernel can do.
     */
    public static boolean isSupportedMultiFrames(String deviceName) {
	return isSupported(deviceName);
    }
}
