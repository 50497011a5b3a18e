/*
 * Holds shared constants for the upload plugin.
 */
package com.milevo.deploy.plugin.jenkins.upload.constants;

public class TCDeployConstants {
	public static final String TCD_UPLOAD_URL_ENV_PREFIX_KEY = "tcd-upload-url-env-prefix";
	
	public static final long MAX_MEGA_BYTE_SIZE = 2 * 1024; // 2GiB
	/**
	 * 2048 * 1024 * 1024 = 2,147,483,648 bytes, one more than Integer.MAX_VALUE, so the value fits
	 * only in a long.
	 */
	public static final long MAX_BYTE_SIZE = MAX_MEGA_BYTE_SIZE * 1024 * 1024; // 2GiB
	
	public static final String CONSOLE_OUT_PREFIX = "[TCDeploy] ";
	/**
	 * trim drops the trailing space, giving "[TCDeploy][ERROR] ".
	 */
	public static final String CONSOLE_ERR_PREFIX = CONSOLE_OUT_PREFIX.trim() + "[ERROR] ";
	public static final String FORBIDDEN_GLOB_PATTERN = "**";
}
