package org.op.video.job;

import javafx.scene.image.Image;

import org.op.opencv.CvTools;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/**
 * A pair of OpenCV Mat and Image.
 */
public class MatImagePair {

    public Mat mat = null;
    public Image image = null;

    public Image getImage() {
        // The image is built lazily from the mat and cached until setMat. A failed conversion
        // returns null and is tried again on the next call.
        if (image == null) {
            if (mat != null) {
                try {
                    image = FxCvTools.getImage(mat);
                } catch (final Exception e) {
                    image = null;
                }
            }
        }
        return image;
    }

    public Mat getMat() {
        return mat;
    }

    /**
     * Set mat and reset image.
     * When mat is old, release it.
     *
     * @param mat
     */
    public void setMat(final Mat mat) {
        // The old mat is released only when a different one arrives. Setting the same mat again
        // must not release the mat being kept.
        if (mat != this.mat) {
            CvTools.release(this.mat);
        }
        this.mat = mat;
        image = null;
    }

}
