/*
 * Unchecked exception for upload failures. It prefixes every message with the console error prefix
 * and can carry the paths of the binary and meta file involved. The shorter constructors delegate
 * to the four-argument one and pass null for what they omit.
 */
package com.milevo.deploy.plugin.jenkins.upload.exception;

import com.milevo.deploy.plugin.jenkins.upload.constants.TCDeployConstants;

public class TCDClientBinaryUploadException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	private final String binaryFilePath;
	private final String metaFilePath;
	
	public TCDClientBinaryUploadException(String message) {
		this(null, null, message, null);
	}
	
	public TCDClientBinaryUploadException(String message, Throwable e) {
		this(null, null, message, e);
	}
	
	public TCDClientBinaryUploadException(String binaryFilePath, String message) {
		this(binaryFilePath, null, message, null);
	}
	
	public TCDClientBinaryUploadException(String binaryFilePath, String metaFilePath, String message) {
		this(binaryFilePath, metaFilePath, message, null);
	}
	
	public TCDClientBinaryUploadException(String binaryFilePath, String metaFilePath, String message, Throwable e) {
		// For the message "Upload failed", getMessage() returns "[TCDeploy][ERROR] Upload failed";
		// a null message becomes "[TCDeploy][ERROR] null".
		super(TCDeployConstants.CONSOLE_ERR_PREFIX + message, e);
		this.binaryFilePath = binaryFilePath;
		this.metaFilePath = metaFilePath;
	}

	public String getBinaryFilePath() {
		return binaryFilePath;
	}
	
	public String getMetaFilePath() {
		return metaFilePath;
	}

}
