/*
 * Shared descriptor for the upload publishers. It offers them to every project type, stores
 * submitted settings by binding the form JSON onto itself, and provides form checks for the three
 * fields that TCDeployPublisher.perform also requires.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Publisher;
import hudson.util.FormValidation;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

/**
 * Descriptor of TCDeploy Publisher
 */
public abstract class TCDeployPublisherCommonDescriptor extends BuildStepDescriptor<Publisher> {

	@Override
	public boolean isApplicable(@SuppressWarnings("rawtypes") final Class<? extends AbstractProject> jobType) {
		// Indicates that this builder can be used with all kinds of project types
		return true;
	}

	@Override
	public boolean configure(final StaplerRequest req, final JSONObject data) throws Descriptor.FormException {
		// Bind the submitted form data to this descriptor
		req.bindJSON(this, data);
		return super.configure(req, data);
	}

	/**
	 * Jenkins links doCheckArtifactId to the artifactId field by name. Only emptiness is checked,
	 * so whitespace-only input passes.
	 */
	public FormValidation doCheckArtifactId(@QueryParameter final String value) {
		if (StringUtils.isEmpty(value)) {
			return FormValidation.error("Please set a artifact id");
		}
		return FormValidation.ok();
	}

	/**
	 * Whitespace-only input passes here, but the publisher constructor trims it to empty, so
	 * perform then rejects it.
	 */
	public FormValidation doCheckAppKey(@QueryParameter final String value) {
		if (StringUtils.isEmpty(value)) {
			return FormValidation.error("Please set a app key");
		}

		return FormValidation.ok();
	}

	public FormValidation doCheckPublishPath(@QueryParameter final String value) {
		if (StringUtils.isEmpty(value)) {
			return FormValidation.error("Please set a publish path.");
		}

		return FormValidation.ok();
	}
}
