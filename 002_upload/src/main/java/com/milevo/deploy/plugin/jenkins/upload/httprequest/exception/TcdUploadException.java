/*
 * Checked exception that can carry an optional message and an underlying cause, so callers must
 * catch or declare it.
 */
package com.milevo.deploy.plugin.jenkins.upload.httprequest.exception;

public class TcdUploadException extends Exception {
	private static final long serialVersionUID = 1L;

	public TcdUploadException() {
	}
	
	public TcdUploadException(String message) {
		super(message);
	}
	
	public TcdUploadException(String message, Throwable e) {
		super(message, e);
	}
}
