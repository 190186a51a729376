package org.op.video.filter;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

/**
 * This is a multi frame denoiser.
 * 
 * This class decides if denoising is enabled and disabled and then decides which kind of denoiser it creates based on
 * available devices and version support.
 */
public class FilterNoiseMultiFrames extends QueueProcessor {

    /**
     * Every constructor path, including the exception path, assigns this field, so it is not null
     * once the constructor returns.
     */
    private FilterDenoise denoiser;

    private double strength = 0;
    private final String  device;
    private volatile boolean denoiseRequired = false;

    /**
     * Create a multi frame denoiser for the provided device.
     * 
     * @param inQueue
     *            The in queue
     * @param strength
     *            The denoiser strength
     * @param device
     *            The device
     */
    public FilterNoiseMultiFrames(OrderedQueue inQueue, double strength, String device) {
        super(inQueue);
        this.strength = strength;
        this.device = device;

        // Any failure while probing OpenCL or the device falls back to the CPU denoiser below.
        try {
            // it needs to be a cl_capable device on the system
            if (LwjglClProcessor.getInstance().isOclCapable(FilterDenoiseSingleOcl.OCL_KERNEL_FILE)
                    && LwjglClProcessor.getInstance().getDeviceNames().contains(device)
                    && DenoiseLwjglSupport.isSupported(device)) {

                if (DenoiseLwjglSupport.isSupportedMultiFrames(device)) {
                    // Only the multi-frame denoiser receives this processor. It is asynchronous
                    // and hands frames on itself.
                    denoiser = new FilterDenoiseMultiOcl(strength, this);
                    return;
                } else {
                    // use the single frame one
                    denoiser = new FilterDenoiseSingleOcl(strength);
                    return;
                }

            } else {
                // this device does not support the denoiser at the moment
                // use CPU
                denoiser = new FilterDenoiseSingleCpu(strength);
            }

        } catch (Exception exc) {
            denoiser = new FilterDenoiseSingleCpu(strength);
        }
    }

    @Override
    protected void finishProcessing() {
    }

    @Override
    protected int getNrOfThreads() {
        // A single worker thread means the one shared denoiser instance is only ever used by one
        // thread.
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    public boolean isDenoiseRequired() {
        return denoiseRequired;
    }

    /**
     * @return boolean, true when the in queue is done processing
     */
    public boolean isInQueueProcessed() {
        return isInQueueProcessed;
    }

    @Override
    protected Throwable process(QueueElement queueElement) {
        Image2Process image2Process = (Image2Process) queueElement;

        JobPartNoise noisePart = image2Process.getJobParts().getNoise();

        // This is volatile because isDenoiseRequired can be read from other threads. It reflects
        // the most recently processed frame.
        denoiseRequired = noisePart.isEnabled();

        //check if denoise is required
        if (!denoiseRequired) {
            // Frames with denoising disabled pass through unchanged.
            addToOutQueue(image2Process);
            return null;
        }

        // update the strength from the current job part
        denoiser.setStrength(noisePart.getStrength());

        denoiser.denoise(image2Process);

        // asynchronous denoisers hand the frame on themselves
        if (!denoiser.isAsync()) {
            addToOutQueue(image2Process);
        }

        return null; // No errors encountered
    }
}
