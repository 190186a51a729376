/*
 * A single-threaded pipeline stage that turns BufferedImage frames into OpenCV Mat frames and
 * passes them to its output queue. It relies on the reader that produced the frames for three
 * things: checking each Mat, computing and caching the crop size, and the flag that decides
 * whether a copy of the unprocessed frame is stored in the frame metadata. Elements that are
 * already Mat-based frames are forwarded unchanged, and any other element type is returned as an
 * error.
 */
package org.op.video.processor.ffmpeg;

import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.CutSection;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Image2ProcessBi;
import org.opencv.core.Mat;

public class QpVideoFramesConverterBiToMat extends QueueProcessor {

	// --------- members ---------
	private final QpVideoFramesReaderBase reader;

	/**
	 * Sets the output multiplier of each converted frame; this instance is separate from the
	 * reader's own multiplier.
	 */
	private VideoFrameMultiplier multiplier = new VideoFrameMultiplier();

	public QpVideoFramesConverterBiToMat(OrderedQueue outQueue, QpVideoFramesReaderBase reader) {
		super(outQueue);
		this.reader = reader;
	}

	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	@Override
	protected void finishProcessing() {

	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected Throwable process(QueueElement element) {
		if (element instanceof Image2ProcessBi) {
			Image2ProcessBi i2p = (Image2ProcessBi) element;
			
			 Image2Process i2pMat = null;
			 CutSection cs = i2p.getCutSection();			
			
			 BufferedImage bimg = i2p.getBimg();
			 Mat mat = CvTools.getMat(bimg);
		
             // The BufferedImage is flushed right after conversion because only the Mat goes
             // downstream.
             bimg.flush();

            mat = RandomError.makeNull(mat, 0.0);

            // A null or empty Mat makes the reader cancel the pipeline; i2pMat then stays null and
            // the element is reported as an error below.
            if (reader.isOkOrCancel(mat)) {

                // The crop size is computed only from the first valid frame and is cached by the
                // reader for all later frames.
                reader.calcCropSize(reader.getJob(cs), mat);

                i2pMat = new Image2Process(i2p.getIndex(), i2p.getFrameIndex(), mat, i2p.getJob(), i2p.getCutSection());

				i2pMat.setMeta("cropsize", reader.getCropSize());
				
    			//here we will check if someone wants the original frame
    			if (reader.isSaveOriginalFrameToI2pMeta() && i2pMat.getMat() != null) {
    			    // A clone keeps the stored original independent of the Mat that later stages
    			    // receive.
    			    Mat origFrame = CvTools.clone(i2pMat.getMat());
    			    i2pMat.setMeta("originalframe", origFrame);
    			}
                
                multiplier.calcOutputMultiplier(i2pMat);

            }
			
			if (i2pMat != null && addToOutQueue(i2pMat) == true) {
				return null;
			} else {
				return new Exception("i2p != null && addToOutQueue(i2p) == FALSE");
			}

		} else if (element instanceof Image2Process) {
			if (addToOutQueue(element)) {
				return null;
			} else {
				return new Exception("addToOutQueue(element) == FALSE");
			}

		} else {
			return new Exception("unknown element type");
		}
	}

}
