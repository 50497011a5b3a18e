/*
 * Declares the iOS client binary, which needs a plist meta file alongside the binary. Its upload
 * override repeats the base flow for two includes: both are validated, each must match exactly one
 * file under the same publish path, and both are copied into one local temporary directory,
 * checked, and sent together in a single TcdUploadTask. Unlike the base flow, the description is
 * run through the version parser before upload. The descriptor adds a meta file validator beside
 * the binary one, matching the build-time checks.
 */
package com.milevo.deploy.plugin.jenkins.upload.clientbinary;

import com.milevo.deploy.plugin.jenkins.upload.DefinedValueStringParser;
import com.milevo.deploy.plugin.jenkins.upload.exception.TCDClientBinaryUploadException;
import com.milevo.deploy.plugin.jenkins.upload.httprequest.TcdUploadTask;
import com.milevo.deploy.plugin.jenkins.upload.type.ApplicationType;
import com.milevo.deploy.plugin.jenkins.upload.type.BinaryType;

import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.util.FormValidation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

public class IOSBinary extends ClientBinary {

    private static final BinaryType BINARY_TYPE = BinaryType.iOS;
    private static final String IOS_METAFILE_EXTENSION = "plist";

    /**
     * Comma-separated plist glob patterns, resolved under the publish path in the same way as
     * binaryIncludes.
     */
    protected final String metaFileIncludes;

    @DataBoundConstructor
    public IOSBinary(String artifactVersion, String binaryIncludes, String metaFileIncludes) {
        super(artifactVersion, binaryIncludes);
        this.metaFileIncludes = metaFileIncludes;
    }

    @Override
    protected final BinaryType getBinaryType() {
        return BINARY_TYPE;
    }

    @Override
    public final void upload(String artifactId,
                             String appKey,
                             String uploadAddress,
                             String binaryGroupKey,
                             String replacedPublishPath,
                             String replacedDescription,
                             AbstractBuild<?, ?> build,
                             Launcher launcher,
                             BuildListener listener) throws IOException, InterruptedException {
        PrintStream consoleLogger = listener.getLogger();
        // One parser, built from the version expression, serves both the version and the
        // description.
        DefinedValueStringParser parser = new DefinedValueStringParser(build, artifactVersion);
        String expandedPublishPath = expandVariable(build.getBuildVariableResolver(), build.getEnvironment(listener), replacedPublishPath);

        consoleLogger.println("[TCDeploy] Expanded publish path: " + expandedPublishPath);
        consoleLogger.println("[TCDeploy] BinaryGroupKey: " + binaryGroupKey);
        consoleLogger.println("[TCDeploy] Binary type: " + getBinaryType().name());
        printParsedVersion(consoleLogger, parser, build);
        checkPublishPath(expandedPublishPath, launcher);

        consoleLogger.println("[TCDeploy] " + getBinaryType().name() + " binary file include: " + binaryIncludes);
        consoleLogger.println("[TCDeploy] " + getBinaryType().name() + " meta file include: " + metaFileIncludes);

        // Binary include checks run fully before meta file checks, so the first failing field is
        // the one reported: empty value, forbidden glob, then extension.
        if (StringUtils.isEmpty(binaryIncludes)) {
            throw new TCDClientBinaryUploadException("'" + getBinaryType().name() + " binary include' must be set!");
        }

        if (hasForbiddenGLOBPattern(binaryIncludes)) {
            throw new TCDClientBinaryUploadException("'**' glob pattern is forbidden.");
        }

        boolean isValidateExtension = checkExtension(binaryIncludes, getBinaryType().getAllowedExtension());
        if (!isValidateExtension) {
            throw new TCDClientBinaryUploadException(binaryIncludes, "allowed " + getBinaryType().name() + " binary include extension: " + getBinaryType().getAllowedExtension());
        }

        if (StringUtils.isEmpty(metaFileIncludes)) {
            throw new TCDClientBinaryUploadException("'" + getBinaryType().name() + " meta file include' must be set!");
        }
        if (hasForbiddenGLOBPattern(metaFileIncludes)) {
            throw new TCDClientBinaryUploadException("'**' glob pattern is forbidden.");
        }
        // Meta file patterns are held to the plist extension rather than to the binary type's
        // extension.
        isValidateExtension = checkExtension(metaFileIncludes, IOS_METAFILE_EXTENSION);
        if (!isValidateExtension) {
            throw new TCDClientBinaryUploadException("allowed " + getBinaryType().name() + " meta file extension: " + IOS_METAFILE_EXTENSION);
        }
        // Both lookups use the same publish path, and each throws unless exactly one file matches.
        FilePath binaryFilePath = getBinaryFilePath(consoleLogger, binaryIncludes, expandedPublishPath, launcher);
        FilePath metaFilePath = getBinaryFilePath(consoleLogger, metaFileIncludes, expandedPublishPath, launcher);
        consoleLogger.println("[TCDeploy] " + getBinaryType().name() + " binary file path: " + binaryFilePath);
        consoleLogger.println("[TCDeploy] " + getBinaryType().name() + " meta file path: " + metaFilePath);

        // Both copies go into one fresh local directory under their original names, since the
        // source files may sit on a remote agent.
        File tempDir = Files.createTempDirectory("deployPlugins").toFile();
        File tempBinaryFileObj = new File(tempDir, binaryFilePath.getName());
        File tempMetaFileObj = new File(tempDir, metaFilePath.getName());
        // Declaring both streams in one try-with-resources closes them in reverse order even if a
        // copy throws.
        try (FileOutputStream fosBinaryFile = new FileOutputStream(tempBinaryFileObj);
             FileOutputStream fosMetaFile = new FileOutputStream(tempMetaFileObj)) {
            binaryFilePath.copyTo(fosBinaryFile);
            metaFilePath.copyTo(fosMetaFile);
            consoleLogger.println("[TCDeploy] Upload Temp Binary File Path: " + tempBinaryFileObj.getAbsolutePath());
            consoleLogger.println("[TCDeploy] Upload Temp Meta File Path: " + tempMetaFileObj.getAbsolutePath());
            fosBinaryFile.flush();
            fosMetaFile.flush();

            // The checks run on the local copies after flushing, so size and readability reflect
            // what is uploaded; the prefixes label the file kind in errors.
            checkBinaryFile(tempBinaryFileObj, getBinaryType().getAllowedExtension());
            checkBinaryFile(tempMetaFileObj, IOS_METAFILE_EXTENSION);
            consoleLogger.println("[TCDeploy] ------------------------------- Upload Start -------------------------------");
            try {
                new TcdUploadTask(tempBinaryFileObj,
                        tempMetaFileObj,
                        getBinaryType(),
                        binaryGroupKey,
                        parser.parse(build.getBuildVariables()),
                        appKey,
                        artifactId,
                        ApplicationType.client,
                        uploadAddress,
                        parser.parse(build.getBuildVariables(), replacedDescription)).execute();
                consoleLogger.println("[TCDeploy] -------------------------------- Upload End --------------------------------");
            } catch (Exception e) {
                consoleLogger.println(e.getMessage());
                // Reports the original remote paths, not the temp copies, after logging the
                // cause's message.
                throw new TCDClientBinaryUploadException(binaryFilePath.getRemote(),
                        metaFilePath.getRemote(),
                        "-------------------- Upload Fail End --------------------------------");
            }
        } finally {
            // Files first, then the directory, since File.delete only removes an empty directory.
            tempBinaryFileObj.delete();
            tempMetaFileObj.delete();
            tempDir.delete();
        }

    }

    @Extension
    public static final class DescriptorImpl extends ClientBinaryDescriptor {

        @Override
        public String getDisplayName() {
            return "iOS Binary";
        }

        @Override
        public FormValidation doCheckBinaryIncludes(@QueryParameter String value) {
            if (StringUtils.isEmpty(value)) {
                return FormValidation.error("Please set a " + BINARY_TYPE.getAllowedExtension() + " file include.");
            }
            if (hasForbiddenGLOBPattern(value)) {
                return FormValidation.error("'**' glob pattern is forbidden.");
            }
            if (checkExtension(value, BINARY_TYPE.getAllowedExtension())) {
                return FormValidation.ok();
            }
            return FormValidation.error("allowed " + BINARY_TYPE.getAllowedExtension() + " file include extension: " + BINARY_TYPE.getAllowedExtension());
        }

        /**
         * Stapler binds this to the metaFileIncludes field by name; it mirrors the meta file
         * checks in upload against the plist extension.
         */
        public FormValidation doCheckMetaFileIncludes(@QueryParameter String value) {
            if (StringUtils.isEmpty(value)) {
                return FormValidation.error("Please set a " + IOS_METAFILE_EXTENSION + " file include.");
            }
            if (hasForbiddenGLOBPattern(value)) {
                return FormValidation.error("'**' glob pattern is forbidden.");
            }
            if (checkExtension(value, IOS_METAFILE_EXTENSION)) {
                return FormValidation.ok();
            }
            return FormValidation.error("allowed " + IOS_METAFILE_EXTENSION + " file include extension: " + IOS_METAFILE_EXTENSION);
        }
    }

    /**
     * Exposes the configured value, since Jenkins form binding reads fields back through getters.
     */
    public String getMetaFileIncludes() {
        return metaFileIncludes;
    }
}
