/*
 * CUDA flavour of the single-frame GPU denoise. It names the KNN method in a PTX kernel whose file
 * name includes OsTools.getDatamodel(), and passes kernel parameters as jcuda Pointers.
 */
package org.op.video.filter;

import jcuda.Pointer;

import org.op.tools.application.OsTools;
import org.op.video.processor.Image2Process;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class FilterDenoiseSingleCuda extends FilterDenoiseSingleGpu {

    public FilterDenoiseSingleCuda(double strength) {
	super(strength);
    }

    @Override
    protected void denoise(Image2Process i2pImage, String kernelFile, String kernelMethod, float hardness, float kD) {
	throw new NotImplementedException();

    }

    @Override
    public Object[] getKernelAdditionalParams(float hardness, float kD) {
	// Each scalar is wrapped in a one-element array Pointer, in the same order as the OpenCL
	// variant: radius, hardness, kD, 1/strength² and weight 0.2. A strength of 0.5 gives 4.
	Pointer hardnessP = Pointer.to(new float[] { hardness });
	Pointer kDP = Pointer.to(new float[] { kD });
	Pointer inverseSquareStrength = Pointer.to(new float[] { 1 / (getStrength() * getStrength()) });
	Pointer radius = Pointer.to(new int[] { getRadius() });
	Pointer weight = Pointer.to(new float[] { 0.2f });
	return new Pointer[] { radius, hardnessP, kDP, inverseSquareStrength, weight };
    }

    @Override
    protected String getKernelFile() {
	return FilterDenoiseSingleCuda.class
		.getResource("/org/op/cuda/kernels/knn_kernel" + OsTools.getDatamodel() + ".ptx").toExternalForm();
    }

    @Override
    protected String getKernelMethod() {
	return "KNN";
    }

    @Override
    public boolean isAsync() {
	return false;
    }

}
