package org.op.video.job.codec;

import org.op.tools.misc.StringTools;

public class OutputMeta {

	private String title;

	private String artist;

	private String copyright;

	private String comment;

	private boolean enabled;

	/**
	 * Starts with all texts empty and disabled, so hasData() is false until a setter stores text.
	 */
	public OutputMeta() {
		title = "";
		artist = "";
		copyright = "";
		comment = "";
		enabled = false;
	}

	public String getArtist() {
		return artist;
	}

	public String getComment() {
		return comment;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A field counts only if it is non-null, non-blank after trimming and not the word "null" in
	 * any case. For example, title "  " and artist "NULL" with the other two fields empty give
	 * false.
	 */
	public boolean hasData() {
		if (artist != null && artist.trim().length() > 0 && !artist.equalsIgnoreCase("null")) {
			return true;
		} else if (comment != null && comment.trim().length() > 0 && !comment.equalsIgnoreCase("null")) {
			return true;
		} else if (copyright != null && copyright.trim().length() > 0 && !copyright.equalsIgnoreCase("null")) {
			return true;
		} else if (title != null && title.trim().length() > 0 && !title.equalsIgnoreCase("null")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the normalized value, so the caller sees what was actually stored.
	 */
	public String setArtist(String artist) {
		this.artist = StringTools.normalize(artist);
		return this.artist;
	}

	public String setComment(String comment) {
		this.comment = StringTools.normalize(comment);
		return this.comment;
	}

	public String setCopyright(String copyright) {
		this.copyright = StringTools.normalize(copyright);
		return this.copyright;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String setTitle(String title) {
		this.title = StringTools.normalize(title);
		return this.title;
	}
}
