/*
 * Deployment environments, each carrying a URL prefix, with an empty prefix for release.
 */
package com.milevo.deploy.plugin.jenkins.upload.type;

public enum EnvironmentType {

	release(""),
	beta("beta-"),
	alpha("alpha-"),
	dev("dev-"),
	local("local-");
	private String urlPrefix;
	
	EnvironmentType(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}
	
	public String getUrlPrefixWithProtocol() {
        if (this == local) {
			return "http://" + urlPrefix;
		} else {
			return "https://" + urlPrefix;
		}
	}
}
