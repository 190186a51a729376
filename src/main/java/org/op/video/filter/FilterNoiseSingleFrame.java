package org.op.video.filter;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvTools;
import org.op.tools.general.RandomError;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

/**
 * This is a one frame denoiser.
 */
public class FilterNoiseSingleFrame extends FilterBase {

	/**
	 * Construct a noise filter
	 */
	public FilterNoiseSingleFrame(JobPart jobPart) {
		super(jobPart);
	}

	/**
	 * Private method to create a single frame denoiser with the specified parameters.
	 *
	 * @param jobPartNoise holds on to the strength and deviceName for this job
	 * @return the denoiser for this job
	 *
	 */
	private static FilterDenoise createDenoiser(JobPartNoise jobPartNoise) {

		// Each of these checks must pass for OpenCL. If OpenCL is disabled, the kernel is
		// unusable, the device is not listed or the device is unsupported, the CPU denoiser is
		// used.
		String deviceName = jobPartNoise.getDenoiseDevice();
		double strength = jobPartNoise.getStrength();

		try {
			// it needs to be a openCl capable device on the system
			if (LwjglClProcessor.getInstance().isOpenClEnabled()
					&& LwjglClProcessor.getInstance().isOclCapable(FilterDenoiseSingleOcl.OCL_KERNEL_FILE)
					&& LwjglClProcessor.getInstance().getDeviceNames().contains(deviceName)
					&& DenoiseLwjglSupport.isSupported(deviceName))

				return new FilterDenoiseSingleOcl(strength);
			else
				// this device does not support the denoiser at the moment so use the cpu
				return new FilterDenoiseSingleCpu(strength);

		} catch (Exception anyException) {
			// An exception thrown while probing OpenCL also falls back to the CPU denoiser.
			return new FilterDenoiseSingleCpu(strength);
		}
	}

	@Override
	public String getComputingTimeProcess() {
		return FilterDenoise.COMPUTINGTIME;
	}


	@Override
	public void process(Image2Process image2Process) {
		final JobPartNoise jobPartNoisePart = image2Process.getJobParts().getNoise();

		//perform the filter only when denoising is enabled and the frame is not empty
		if (!(jobPartNoisePart.isEnabled()) || CvTools.isEmpty(image2Process.getMat()))
			return;

		RandomError.exception();
		Image2Process warpedImage2Process = RandomError.makeNull(image2Process);

		// perform denoising
		FilterDenoise filterDenoise = createDenoiser(jobPartNoisePart);
		filterDenoise.denoise(warpedImage2Process);
	}

}
