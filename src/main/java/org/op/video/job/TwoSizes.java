package org.op.video.job;

import org.opencv.core.Size;

/**
 * A pair of two sizes:
 * default size and (filter) filtered size.
 *
 */
public class TwoSizes {

    /** Default size, unfiltered */
    private Size sizeDefault = new Size(-1, -1);

    /** Filtered size, for the size which is written during conversion, etc. */
    private Size sizeFiltered = new Size(-1, -1);

    /**
     * @return the sizeDefault
     */
    public Size getSizeDefault() {
        // Both sizes start as -1 x -1 until set. The getters return the stored instance, so
        // changes to it change this object.
        return sizeDefault;
    }

    /**
     * @return the sizeFiltered
     */
    public Size getSizeFiltered() {
        return sizeFiltered;
    }

    /**
     * @param sizeDefault the sizeDefault to set
     */
    public void setSizeDefault(final Size sizeDefault) {
        // Stores the given reference, not a copy.
        this.sizeDefault = sizeDefault;
    }

    /**
     * @param sizeFiltered the sizeFiltered to set
     */
    public void setSizeFiltered(final Size sizeFiltered) {
        this.sizeFiltered = sizeFiltered;
    }

}
