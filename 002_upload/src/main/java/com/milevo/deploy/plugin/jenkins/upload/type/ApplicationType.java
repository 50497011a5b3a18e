/*
 * Two application kinds that also supply the entries of a Jenkins dropdown.
 */
package com.milevo.deploy.plugin.jenkins.upload.type;

import hudson.util.ListBoxModel;

public enum ApplicationType {

	server,
	client;

	public static ListBoxModel getFillItems(){
		ListBoxModel items = new ListBoxModel();
		// Adds each constant's name as both label and value, in declaration order: server, then
		// client.
		for(ApplicationType applicationType : values()) {
			items.add(applicationType.name());
		}
		return items;

	}
	
}
