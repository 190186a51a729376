package org.op.video.filter;

import org.op.video.job.Job;

/**
 * Overlay text over a movie.
 * The {@link TextOverlay} is defined by {@link #text} properties.
 */
public class TextOverlay {

    private FormattedText text = null;

    private int startFrame = 0;

    private int endFrame = 1;

    private final Job job;

    /**
     * By default the text covers frames 0 to 1.
     */
    public TextOverlay(Job job) {
        super();
        this.job = job;
        text = new FormattedText(job);
        startFrame = 0;
        endFrame = 1;
    }

    /**
     * Creates a new {@link TextOverlay} instance.
     * 
     * @param job
     */
    public TextOverlay(Job job, FormattedText text, int startFrame, int endFrame) {
        // The text is stored by reference, so later changes to it show up here.
        super();
        this.job = job;
        this.text = text;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Copies the given text over the current one.
     * 
     * @param sourceText the text to be copied
     */
    public void copyFrom(TextOverlay sourceText) {
        // Copies into the existing text object, so anyone holding that object sees the change. The
        // job is not notified.
        startFrame = sourceText.getStartFrame();
        endFrame = sourceText.getEndFrame();
        text.copyFrom(sourceText.getText());
    }

    /**
     * Returns the last image.
     * 
     * @return the last frame
     */
    public int getEndFrame() {
        return endFrame;
    }

    /**
     * Returns the first image.
     * 
     * @return the first frame
     */
    public int getStartFrame() {
        return startFrame;
    }

    /**
     * Returns the text.
     * 
     * @return the text
     */
    public FormattedText getText() {
        return text;
    }

    /**
     * Defines the last frame.
     * 
     * @param endFrame the frame to set
     */
    public void setEndFrame(int endFrame) {
        // Unlike FormattedText, these setters always notify the job, so job must not be null.
        this.endFrame = endFrame;
        job.changed(true);
    }

    /**
     * Defines the first frame.
     * 
     * @param startFrame the frame to set
     */
    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
        job.changed(true);
    }

    /**
     * Defines the text.
     * 
     * @param inText the text to set
     */
    public void setText(FormattedText inText) {
        text = inText;
        job.changed(true);
    }

}
