/*
 * Binary kinds, each pairing an expected file extension with whether a metadata file accompanies
 * it; their names also fill a Jenkins dropdown.
 */
package com.milevo.deploy.plugin.jenkins.upload.type;

import hudson.util.ListBoxModel;

public enum BinaryType {
    iOS("ipa",true),
	Android("apk",false),
	/**
	 * etc stores the string "*" instead of a concrete extension; of the three kinds, only iOS
	 * reports a metadata file.
	 */
	etc("*",false);
	
	private final String allowedExtension;
	private final boolean hasMetaFile;
	
	BinaryType(String allowedExtension,boolean hasMetaFile) {
		this.allowedExtension = allowedExtension;
		this.hasMetaFile = hasMetaFile;
	}

	public String getAllowedExtension() {
		return allowedExtension;
	}
	
	public boolean hasMetafile() {
		return hasMetaFile;
	}
	
	public static ListBoxModel getFillItems(){
		ListBoxModel items = new ListBoxModel();
		// Lists names in declaration order: iOS, Android, etc.
		for(BinaryType binaryType : values()) {
			items.add(binaryType.name());
		}
		return items;

	}
}
