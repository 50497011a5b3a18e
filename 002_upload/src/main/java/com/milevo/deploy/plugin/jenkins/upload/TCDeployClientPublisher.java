/*
 * Jenkins post-build step for client artifacts, which adds placeholder expansion and the upload
 * call on top of the shared checks in TCDeployPublisher. perform returns early when upload is
 * disabled or the build result is worse than SUCCESS. It then runs the parent's field validation,
 * expands each configured field against the build's variables with DefinedValueStringParser, and
 * hands the results to ClientBinary.upload. Failed validation and errors during expansion or
 * upload mark the build FAILURE, yet perform still returns true.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import com.milevo.deploy.plugin.jenkins.upload.clientbinary.ClientBinary;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.ClientBinaryDescriptor;
import com.milevo.deploy.plugin.jenkins.upload.constants.TCDeployConstants;
import com.milevo.deploy.plugin.jenkins.upload.type.ApplicationType;

import hudson.Extension;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Result;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Publisher for client application of Toast Cloud Deploy(TCD)
 */
public class TCDeployClientPublisher extends TCDeployPublisher {

	private final ClientBinary clientBinary;

	/**
	 * Stapler binds the job form fields to these parameters by name. Trimming and the binary group
	 * key default happen in the parent constructor.
	 */
	@DataBoundConstructor
	public TCDeployClientPublisher(final Boolean enableUpload, final String artifactId, final String binaryGroupKey, final String appKey,
			final String publishPath, final ClientBinary clientBinary, final String description,
			final String endpoint) {
		super(enableUpload, artifactId, binaryGroupKey, appKey, publishPath, description, endpoint);
		this.clientBinary = clientBinary;
	}

	@Extension
	public static final class DescriptorImpl extends TCDeployPublisherCommonDescriptor {

		private static final String DISPLAY_NAME = "Upload Client Artifact to Toast Cloud Deploy(TCD)";

		@Override
		public String getDisplayName() {
			return DISPLAY_NAME;
		}

		public List<ClientBinaryDescriptor> getClientBinaryDescriptors() {
			return new ArrayList<ClientBinaryDescriptor>(ClientBinary.getClientBinaryDescriptors());
		}
	}

	@Override
	public DescriptorImpl getDescriptor() {
		return (DescriptorImpl) super.getDescriptor();
	}

	@Override
	public boolean perform(final AbstractBuild<?, ?> build, final Launcher launcher, final BuildListener listener) throws InterruptedException, IOException {
		final PrintStream consoleLogger = listener.getLogger();

		if (getEnableUpload() == false) {
			consoleLogger.println("[TCDeploy] Toast Cloud Deploy(TCD) upload disabled.");
			return true;
		}

		// Any result worse than SUCCESS, including UNSTABLE, skips the upload and leaves the
		// result as it is.
		if (build.getResult().isWorseThan(Result.SUCCESS)) {
			consoleLogger.println("[TCDeploy] Current build failed, Toast Cloud Deploy(TCD) upload skipped. ");
			return true;
		}

		// A false from the parent means a required field is empty. The build is marked FAILURE
		// through setResult, and true is returned rather than false.
		if (!super.perform(build, launcher, listener)) {
			build.setResult(Result.FAILURE);
			return true;
		}
		try {
			// The artifact version becomes the parser's version string, but only the value-taking
			// parse overloads are called below, so it is not expanded in this method.
			final DefinedValueStringParser parser = new DefinedValueStringParser(build, clientBinary.getArtifactVersion());

			final String replacedAppKey = parser.parse(build.getBuildVariables(), appKey);
			final String replacedArtifactId = parser.parse(build.getBuildVariables(), getArtifactId());
			final String replacedBinaryGroupKey = parser.parse(build.getBuildVariables(), getBinaryGroupKey());
			// The publish path is expanded without the banned-word filter and reaches upload as
			// written, while the other fields are filtered. endpoint is used as entered, with no
			// expansion.
			final String replacedPublishPath = parser.parse(build.getBuildVariables(), getPublishPath(), false);
			final String replacedDescription = parser.parse(build.getBuildVariables(), getDescription());

			consoleLogger.println("user parameter : " + build.getBuildVariables().keySet());
			consoleLogger.println("[TCDeploy] Replaced App key: " + replacedAppKey);
			consoleLogger.println("[TCDeploy] Replaced Artifact id: " + replacedArtifactId);
			consoleLogger.println("[TCDeploy] Replaced Binary group key: " + replacedBinaryGroupKey);
			consoleLogger.println("[TCDeploy] Replaced Upload api endpoint: " + endpoint);
			consoleLogger.println("[TCDeploy] Replaced Publish path: " + replacedPublishPath);
			consoleLogger.println("[TCDeploy] Replaced Description: " + replacedDescription);

			clientBinary.upload(replacedArtifactId, replacedAppKey, endpoint, replacedBinaryGroupKey, replacedPublishPath,replacedDescription, build, launcher, listener);
		} catch (Exception e) {
			consoleLogger.println(e);
			consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX + "upload failed.");
			build.setResult(Result.FAILURE);
		}

		return true;
	}

	public final ClientBinary getClientBinary() {
		return clientBinary;
	}

	@Override
	protected final ApplicationType getApplicationType() {
		return ApplicationType.client;
	}
}
