package org.op.video.filter;

import org.op.video.processor.Image2Process;

/**
 * Base of the single frame denoisers that run a KNN kernel on a GPU.
 */
public abstract class FilterDenoiseSingleGpu extends FilterDenoise {

	protected double strength;

	public FilterDenoiseSingleGpu(double strength) {
		setStrength(strength);
	}

	@Override
	public void denoise(Image2Process i2pImage) {
		denoise(i2pImage, getKernelFile(), getKernelMethod(), 0.02f, 0.79f);
	}

	protected abstract void denoise(Image2Process i2pImage, String kernelFile, String kernelMethod, float hardness,
			float kD);

	public abstract Object[] getKernelAdditionalParams(float hardness, float kD);

	protected abstract String getKernelFile();

	protected abstract String getKernelMethod();

	/**
	 * Half the kernel window: 11 gives 23x23.
	 */
	protected int getRadius() {
		return 11;
	}

	protected float getStrength() {
		return (float) strength;
	}

	@Override
	public void setStrength(double strength) {
		this.strength = strength;
	}
}
