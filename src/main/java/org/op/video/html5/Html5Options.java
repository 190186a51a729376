package org.op.video.html5;

/**
 * Options of the HTML5 page written by {@link Html5CodeWriter}. A width or height override of 0 or
 * less keeps the written output size; the poster is null, "Frame #N" or an image path.
 */
public class Html5Options {
	public int widthOverride = 0;
	public int heightOverride = 0;
	public String poster = null;
	public boolean controls = true;
	public boolean autoplay = false;
	public boolean loop = false;
	public boolean muted = false;
	public boolean preload = true;
	public boolean flashFallback = false;
}
