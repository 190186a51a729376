/*
 * Multi-frame denoise entry for CUDA. It takes the same constructor arguments as the CPU and
 * OpenCL variants, reports itself as asynchronous and keeps no state.
 */
package org.op.video.filter;

import org.op.video.processor.Image2Process;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

//TODO find a way to do multi frame cuda denoise
public class FilterDenoiseMultiCuda extends FilterDenoise {

    public FilterDenoiseMultiCuda(double strength, FilterNoiseMultiFrames multiFrames) {
    }

    @Override
    public void denoise(Image2Process i2pImage) {
	throw new NotImplementedException();
    }

    @Override
    public boolean isAsync() {
	return true;
    }

    @Override
    public void setStrength(double strength) {
    }
}
