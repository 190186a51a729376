package org.op.tools.web;

/**
 * The downloaded file does not have the expected MD5 checksum.
 */
public class DownloadMd5MismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadMd5MismatchException(String message) {
		super(message);
	}
}
