/*
 * Provides three shared Jenkins archiver factories; each creates a TCDZipArchiver over the given
 * output stream with one fixed CompressionLevelType, so callers choose the compression level by
 * choosing the factory.
 */
package com.milevo.deploy.plugin.jenkins.upload.compress;

import hudson.util.io.Archiver;
import hudson.util.io.ArchiverFactory;

import java.io.OutputStream;
import java.io.Serializable;

public abstract class TCDArchiverFactory extends ArchiverFactory implements Serializable {
	public static ArchiverFactory NO_COMPRESSION_ZIP = new TCDZipArchiverFactory(CompressionLevelType.Store);
	public static ArchiverFactory DEFAULT_COMPRESSION_ZIP = new TCDZipArchiverFactory(CompressionLevelType.Normal);
	public static ArchiverFactory BEST_COMPRESSION_ZIP = new TCDZipArchiverFactory(CompressionLevelType.Maximum);
	
	private static final long serialVersionUID = 1L;

	private static final class TCDZipArchiverFactory extends TCDArchiverFactory {
		/**
		 * Fixed at construction and passed unchanged to every archiver this factory creates.
		 */
		private final CompressionLevelType compressionLevelType;

		private static final long serialVersionUID = 1L;

		public TCDZipArchiverFactory(CompressionLevelType compressionLevelType) {
			this.compressionLevelType = compressionLevelType;
		}
		
		@Override
		public Archiver create(OutputStream out) {
			return new TCDZipArchiver(out, compressionLevelType);
		}
		
	}
}
