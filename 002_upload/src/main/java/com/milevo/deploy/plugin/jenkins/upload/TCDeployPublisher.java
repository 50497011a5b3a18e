/*
 * Shared base for the upload post-build steps. It holds the configured fields, normalizes them
 * once in the constructor, and in perform checks the required ones and logs the raw inputs.
 * TCDeployClientPublisher calls this perform before its own work, treats false as a fatal
 * configuration error, and supplies getApplicationType for the log output.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import com.milevo.deploy.plugin.jenkins.upload.constants.TCDeployConstants;
import com.milevo.deploy.plugin.jenkins.upload.type.ApplicationType;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.tasks.BuildStepMonitor;
import hudson.tasks.Recorder;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;

/**
 * Extended publisher for TCDeploy
 */
abstract public class TCDeployPublisher extends Recorder {

	protected final boolean enableUpload;
	protected final String artifactId;
	protected final String binaryGroupKey;
	protected final String appKey;
	protected final String publishPath;
	protected final String description;
	protected final String endpoint;

	/**
	 * Used here only for the application type line printed by perform.
	 */
	abstract protected ApplicationType getApplicationType();

	public TCDeployPublisher(final Boolean enableUpload, final String artifactId, final String binaryGroupKey, final String appKey,
			final String publishPath, final String description, final String endpoint) {
		this.enableUpload = enableUpload;
		this.artifactId = artifactId;
		// A missing binary group key becomes "0", while an empty string is kept as is.
		if(binaryGroupKey == null) {
			this.binaryGroupKey = "0";
		} else {
			this.binaryGroupKey = binaryGroupKey;
		}
		// Surrounding whitespace is dropped, so a key made only of spaces becomes empty and fails
		// the check in perform. artifactId and binaryGroupKey are stored untrimmed.
		this.appKey = appKey.trim();
		this.publishPath = publishPath.trim();
		this.description = description.trim();
		this.endpoint = endpoint.trim();
	}

	@Override
	public BuildStepMonitor getRequiredMonitorService() {
		// NONE lets this step run without waiting for the same step in earlier builds to finish.
		return BuildStepMonitor.NONE;
	}

	/**
	 * @return true for normal result, false for any fatal error to fail the build.
	 */
	@Override
	public boolean perform(final AbstractBuild<?, ?> build, final Launcher launcher, final BuildListener listener) throws InterruptedException, IOException {
		final PrintStream consoleLogger = listener.getLogger();

		if (StringUtils.isEmpty(artifactId)) {
			consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX + "'artifact id' must be set!");
			return false;
		}

		if (StringUtils.isEmpty(appKey)) {
			consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX + "'app key' must be set!");
			return false;
		}

		if (StringUtils.isEmpty(publishPath)) {
			consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX + "'publish path' must be set!");
			return false;
		}

		consoleLogger.println("[TCDeploy] Input Artifact id: " + getArtifactId());
		consoleLogger.println("[TCDeploy] Input BinaryGroupKey: " + getBinaryGroupKey());
		consoleLogger.println("[TCDeploy] Input App key: " + getAppKey());
		consoleLogger.println("[TCDeploy] Input Application type: " + getApplicationType().name());
		consoleLogger.println("[TCDeploy] Input Description: " + getDescription());
		consoleLogger.println("[TCDeploy] Input Upload Api endpoint: " + getEndpoint());
		consoleLogger.println("[TCDeploy] Input Publish path: " + getPublishPath());

		return true;
	}

	public boolean getEnableUpload() {
		return enableUpload;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getBinaryGroupKey() {
		return binaryGroupKey;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getPublishPath() {
		return publishPath;
	}

	public String getDescription() {
		return description;
	}

	public String getEndpoint() {
		return endpoint;
	}
}
