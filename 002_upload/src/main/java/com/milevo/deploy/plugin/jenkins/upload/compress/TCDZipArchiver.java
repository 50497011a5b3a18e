package com.milevo.deploy.plugin.jenkins.upload.compress;

import hudson.util.io.Archiver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes each visited file into a zip, under its path relative to the scanned directory, at the
 * Deflater level of the given CompressionLevelType. Closing it finishes the zip and closes the
 * stream.
 */
public class TCDZipArchiver extends Archiver {
	private final ZipOutputStream zip;

	public TCDZipArchiver(OutputStream out, CompressionLevelType compressionLevelType) {
		this.zip = new ZipOutputStream(out);
		this.zip.setLevel(compressionLevelType.getLevel());
	}

	@Override
	public void visit(File f, String relativePath) throws IOException {
		zip.putNextEntry(new ZipEntry(relativePath));
		Files.copy(f.toPath(), zip);
		zip.closeEntry();
		entriesWritten++;
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}
}
