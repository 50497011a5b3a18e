/*
 * Maps three named compression choices to java.util.zip.Deflater levels and lists their names as
 * Jenkins drop-down options.
 */
package com.milevo.deploy.plugin.jenkins.upload.compress;

import hudson.util.ListBoxModel;

import java.util.zip.Deflater;

public enum CompressionLevelType {
	Normal(Deflater.DEFAULT_COMPRESSION),
	Store(Deflater.NO_COMPRESSION),
	Maximum(Deflater.BEST_COMPRESSION);
	
	private final int level;
	
	private CompressionLevelType(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * Items are added by constant name in declaration order, so the list reads Normal, Store,
	 * Maximum.
	 */
	public static ListBoxModel getFillItems() {
		ListBoxModel items = new ListBoxModel();
		for (CompressionLevelType compressionLevelType : CompressionLevelType.values()) {
			items.add(compressionLevelType.name());
		}
		return items;
	}
}
