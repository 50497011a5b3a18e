/*
 * Base for client binaries that a Jenkins build step uploads: upload expands the publish path,
 * validates it and the include pattern, finds exactly one matching file on the build's node,
 * copies it into a local temporary directory, checks the copy, and hands it to TcdUploadTask.
 * Subclasses supply only getBinaryType, whose allowed extension feeds checkExtension, and
 * IOSBinary overrides upload to add a meta file. The static check helpers are shared with the
 * descriptors, so form validation and build-time validation apply the same rules. artifactVersion
 * and binaryIncludes are set once from the job configuration.
 */
package com.milevo.deploy.plugin.jenkins.upload.clientbinary;

import com.milevo.deploy.plugin.jenkins.upload.DefinedValueStringParser;
import com.milevo.deploy.plugin.jenkins.upload.constants.TCDeployConstants;
import com.milevo.deploy.plugin.jenkins.upload.exception.TCDClientBinaryUploadException;
import com.milevo.deploy.plugin.jenkins.upload.httprequest.TcdUploadTask;
import com.milevo.deploy.plugin.jenkins.upload.type.ApplicationType;
import com.milevo.deploy.plugin.jenkins.upload.type.BinaryType;

import hudson.DescriptorExtensionList;
import hudson.EnvVars;
import hudson.ExtensionPoint;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Util;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.util.VariableResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public abstract class ClientBinary implements ExtensionPoint, Describable<ClientBinary> {

    /**
     * Version expression given to DefinedValueStringParser; when empty, printParsedVersion reports
     * the default timestamp version instead of parsing it.
     */
    protected final String artifactVersion;
    /**
     * Comma-separated glob patterns, relative to the publish path, that must together match
     * exactly one file.
     */
    protected final String binaryIncludes;

    public ClientBinary(String artifactVersion, String binaryIncludes) {
        this.artifactVersion = artifactVersion;
        this.binaryIncludes = binaryIncludes;
    }

    public Descriptor<ClientBinary> getDescriptor() {
        // Looks up the descriptor Jenkins registered for the runtime subclass, which is the nested
        // @Extension DescriptorImpl.
        return (ClientBinaryDescriptor) Jenkins.getInstance().getDescriptor(getClass());
    }

    public static DescriptorExtensionList<ClientBinary, ClientBinaryDescriptor> getClientBinaryDescriptors() {
        // Returns the registered ClientBinaryDescriptor extensions, so a configuration page can
        // offer each binary kind.
        return Jenkins.getInstance().getDescriptorList(ClientBinary.class);
    }

    public void upload(String artifactId,
                       String appKey,
                       String uploadAddress,
                       String binaryGroupKey,
                       String replacedPublishPath,
                       String replacedDescription,
                       AbstractBuild<?, ?> build,
                       Launcher launcher,
                       BuildListener listener) throws IOException, InterruptedException {
        PrintStream consoleLogger = listener.getLogger();
        DefinedValueStringParser parser = new DefinedValueStringParser(build, artifactVersion);
        // Environment variables are expanded first, then build variables, so references from
        // either source resolve.
        String expandedPublishPath = expandVariable(build.getBuildVariableResolver(), build.getEnvironment(listener), replacedPublishPath);

        consoleLogger.println("[TCDeploy] Expanded publish path: " + expandedPublishPath);
        consoleLogger.println("[TCDeploy] BinaryGroupKey: " + binaryGroupKey);
        consoleLogger.println("[TCDeploy] Binary type: " + getBinaryType().name());
        printParsedVersion(consoleLogger, parser, build);
        // The publish path is checked before any lookup, so a missing or non-directory path fails
        // with its own message rather than as an empty match.
        checkPublishPath(expandedPublishPath, launcher);

        consoleLogger.println("[TCDeploy] " + getBinaryType().name() + " binary file include: " + binaryIncludes);
        if (StringUtils.isEmpty(binaryIncludes)) {
            throw new TCDClientBinaryUploadException("'" + getBinaryType().name() + " binary include' must be set!");
        }
        if (hasForbiddenGLOBPattern(binaryIncludes)) {
            throw new TCDClientBinaryUploadException("'**' glob pattern is forbidden.");
        }
        boolean isValidateExtension = checkExtension(binaryIncludes, getBinaryType().getAllowedExtension());
        if (!isValidateExtension) {
            throw new TCDClientBinaryUploadException("allow " + getBinaryType().name() + " binary includes extension: " + getBinaryType().getAllowedExtension());
        }

        // Throws unless the patterns match exactly one file under the publish path.
        FilePath binaryFilePath = getBinaryFilePath(consoleLogger, binaryIncludes, expandedPublishPath, launcher);
        consoleLogger.println("[TCDeploy] " + getBinaryType().name() + " binary file path: " + binaryFilePath);

        // Files.createTempDirectory runs in this JVM, so the file, which may sit on a remote
        // agent, is copied here before upload; a fresh directory keeps the original file name
        // without clashing with other runs.
        File tempDir = Files.createTempDirectory("deployPlugins").toFile();
        File tempBinaryFileObj = new File(tempDir, binaryFilePath.getName());
        try (FileOutputStream fos = new FileOutputStream(tempBinaryFileObj)) {
            binaryFilePath.copyTo(fos);
            consoleLogger.println("[TCDeploy] Upload Temp Binary File Path: " + tempBinaryFileObj.getAbsolutePath());
            // Checks the local copy, so readability and the size limit apply to the bytes that
            // will be sent.
            checkBinaryFile(tempBinaryFileObj, getBinaryType().name());
            fos.flush();

            consoleLogger.println("[TCDeploy] ------------------------------- Upload Start -------------------------------");
            try {
                new TcdUploadTask(tempBinaryFileObj,
                        null,
                        getBinaryType(),
                        binaryGroupKey,
                        parser.parse(build.getBuildVariables()),
                        appKey,
                        artifactId,
                        getApplicationType(),
                        uploadAddress,
                        replacedDescription).execute();
                consoleLogger.println("[TCDeploy] -------------------------------- Upload End --------------------------------");
            } catch (Exception e) {
                consoleLogger.println(e.getMessage());
                // Logs the message, then rethrows wrapped with the temp path and the original
                // cause.
                throw new TCDClientBinaryUploadException(tempBinaryFileObj.getAbsolutePath(), null, "-------------------- Upload Fail End --------------------------------", e);
            }
        } finally {
            // The file is deleted before the directory because File.delete removes only an empty
            // directory; this runs on success and on failure.
            tempBinaryFileObj.delete();
            tempDir.delete();
        }

    }

    protected static void checkPublishPath(String expandedPublishPath, Launcher launcher) throws IOException, InterruptedException {
        // The path is resolved on the launcher's channel, that is, on the node where the build
        // ran.
        FilePath filePath = new FilePath(launcher.getChannel(), expandedPublishPath);
        if (!filePath.exists()) {
            throw new TCDClientBinaryUploadException("'publish path' is not exist or not enough permission to read: " + filePath.getRemote());
        }
        if (!filePath.isDirectory()) {
            throw new TCDClientBinaryUploadException("'publish path' is not directory type: " + filePath.getRemote());
        }
    }

    protected FilePath getBinaryFilePath(PrintStream consoleLogger,
                                         String includes,
                                         String expandedPublishPath,
                                         Launcher launcher) throws IOException, InterruptedException {
        FilePath filePath = new FilePath(launcher.getChannel(), expandedPublishPath);

        FilePath[] includeFilePaths = filePath.list(includes);
        consoleLogger.println("[TCDeploy] Includes File Path: " + StringUtils.join(includeFilePaths, ", "));
        // Zero matches and more than one match are both errors, so the upload target is never
        // ambiguous.
        if (includeFilePaths.length < 1) {
            throw new TCDClientBinaryUploadException("Not found binary by include expression.");
        }
        if (includeFilePaths.length > 1) {
            throw new TCDClientBinaryUploadException("Only one file can be uploaded: " + StringUtils.join(includeFilePaths, ", "));
        }

        return includeFilePaths[0];
    }

    protected void printParsedVersion(PrintStream consoleLogger, DefinedValueStringParser parser, AbstractBuild<?, ?> build) {
        // Only logs; the version string sent with the upload is parsed again in upload.
        if (StringUtils.isEmpty(getArtifactVersion())) {
            consoleLogger.println("[TCDeploy] Binary version: default version (yyyyMMddHHmmss format.)");
        } else {
            consoleLogger.println("[TCDeploy] Binary version: " + parser.parse(build.getBuildVariables()));
        }
    }

    /**
     * prefix labels the file kind in the error messages, such as the type name or an extension.
     */
    protected static void checkBinaryFile(File binaryFileObj, String prefix) {
        if (!binaryFileObj.canRead()) {
            throw new TCDClientBinaryUploadException(binaryFileObj.getAbsolutePath(), prefix + " file is not exist or not enough permission to read: " + binaryFileObj.getAbsolutePath());
        }
        if (!binaryFileObj.isFile()) {
            throw new TCDClientBinaryUploadException(binaryFileObj.getAbsolutePath(), prefix + " file is not file type: " + binaryFileObj.getAbsolutePath());
        }
        // 2048MB upload limit
        if (binaryFileObj.length() > TCDeployConstants.MAX_BYTE_SIZE) {
            throw new TCDClientBinaryUploadException(binaryFileObj.getAbsolutePath(), "Upload up to 2048MB per file:" + binaryFileObj.getAbsolutePath());
        }
    }

    protected static boolean checkExtension(String fileFullPath, String expectExtension) {
        // The etc type accepts any extension, so no pattern is inspected.
        if (BinaryType.etc.getAllowedExtension().equals(expectExtension)) {
            return true; // all types allowed.
        }

        String[] globPatterns = fileFullPath.split(",");
        for (String globPattern : globPatterns) {
            String actualExtension = FilenameUtils.getExtension(globPattern);
            if (!expectExtension.equals(actualExtension)) {
                return false;
            }
        }
        return true;
    }

    protected static boolean hasForbiddenGLOBPattern(String globPattern) {
        // Pattern.quote makes the constant's characters literal, and the surrounding .* turns the
        // full-string match into a contains test.
        return Pattern.matches(".*" + Pattern.quote(TCDeployConstants.FORBIDDEN_GLOB_PATTERN) + ".*", globPattern);
    }

    public String getBinaryIncludes() {
        return binaryIncludes;
    }

    public String getArtifactVersion() {
        return artifactVersion;
    }

    /**
     * Fixed at client for every subclass; final prevents overrides.
     */
    public final ApplicationType getApplicationType() {
        return ApplicationType.client;
    }

    protected String expandVariable(VariableResolver<String> variableResolver, EnvVars envVars, String variable) {
        // Example: with WORKSPACE=/ws in the environment and FLAVOR=qa as a build variable,
        // "${WORKSPACE}/${FLAVOR}" becomes "/ws/qa".
        return Util.replaceMacro(envVars.expand(variable), variableResolver);
    }

    /**
     * Supplies the type whose name labels log lines and errors and whose allowed extension upload
     * enforces.
     */
    protected abstract BinaryType getBinaryType();
}
