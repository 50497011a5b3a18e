/*
 * Jenkins post-build step that zips a directory of the build workspace and sends the archive to a
 * deployment endpoint as a server-type artifact. perform fills build variables into the configured
 * keys, id, description and publish path with one DefinedValueStringParser. It stops early when
 * upload is off or the build already went bad, then runs the parent's checks. Next it archives the
 * publish path into a fresh temp directory with the chosen compression and include/exclude globs,
 * lists and checks the archive, hands it to TcdUploadTask and deletes the temp files afterwards.
 * The nested descriptor supplies the form's display name, field checks and compression choices.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import com.milevo.deploy.plugin.jenkins.upload.compress.CompressionLevelType;
import com.milevo.deploy.plugin.jenkins.upload.compress.TCDArchiverFactory;
import com.milevo.deploy.plugin.jenkins.upload.constants.TCDeployConstants;
import com.milevo.deploy.plugin.jenkins.upload.httprequest.TcdUploadTask;
import com.milevo.deploy.plugin.jenkins.upload.type.ApplicationType;

import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Result;
import hudson.util.DirScanner;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.io.ArchiverFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

public class TCDeployServerPublisher extends TCDeployPublisher {

    public static final String ZIP_FILE_EXTENSION = ".zip";
    /**
     * Accepts names whose first character is neither whitespace nor '+', followed by at least two
     * more characters ending in a case-insensitive .zip: "build.ZIP" matches, " x.zip" and
     * "+a.zip" do not.
     */
    public static final String ZIP_FILE_PATTERN = "^[^\\s+].+(?i)(\\.zip)$";
    /**
     * Matches any text that contains "..", with or without a slash, backslash or '|' beside it, so
     * "a/../b" and "..x" both match.
     */
    public static final String PARENT_PATH_PATTERN = "^.*[/|\\\\]?\\.\\.[/|\\\\]?.*$";

    private final String artifactVersion;
    private final String archiveFileName;
    private final String includes;
    private final String excludes;
    private final CompressionLevelType compressionLevelType;


    /**
     * Stapler binds this from the job form; the shared settings go to the parent constructor, and
     * only the version is trimmed here.
     */
    @DataBoundConstructor
    public TCDeployServerPublisher(Boolean enableUpload,
                                   String artifactId,
                                   String binaryGroupKey,
                                   String artifactVersion,
                                   String appKey,
                                   String description,
                                   String publishPath,
                                   String archiveFileName,
                                   String includes,
                                   String excludes,
                                   CompressionLevelType compressionLevelType,
                                   String endpoint) {

        super(enableUpload, artifactId, binaryGroupKey, appKey, publishPath, description, endpoint);

        this.artifactVersion = artifactVersion.trim();
        this.archiveFileName = archiveFileName;
        this.includes = includes;
        this.excludes = excludes;
        this.compressionLevelType = compressionLevelType;
    }


    @Override
    public DescriptorImpl getDescriptor() {
        return (DescriptorImpl) super.getDescriptor();
    }


    @Override
    public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener)
            throws InterruptedException, IOException {
        PrintStream consoleLogger = listener.getLogger();
        // This one parser serves every variable substitution below and also supplies the build
        // start date for the default archive name.
        DefinedValueStringParser parser = new DefinedValueStringParser(build, artifactVersion);

        // A disabled upload returns true at once, so it never changes the build result.
        if (getEnableUpload() == false) {
            consoleLogger.println("[TCDeploy] Toast Cloud Deploy(TCD) upload disabled.");
            return true;
        }

        consoleLogger.println("user parameter : " + build.getBuildVariables().keySet());

        String replacedAppKey = parser.parse(build.getBuildVariables(), this.appKey);
        String replacedArtifactId = parser.parse(build.getBuildVariables(), this.getArtifactId());
        String replacedBinaryGroupKey = parser.parse(build.getBuildVariables(), this.getBinaryGroupKey());
        String replacedDescription = parser.parse(build.getBuildVariables(),this.getDescription());
        String replacedPublishPath = parser.parse(build.getBuildVariables(), this.publishPath, false);
        consoleLogger.println("[TCDeploy] Replaced App key: " + replacedAppKey);
        consoleLogger.println("[TCDeploy] Replaced Artifact id: " + replacedArtifactId);

        consoleLogger.println("[TCDeploy] Replaced Binary group key: " + replacedBinaryGroupKey);

        consoleLogger.println("[TCDeploy] Replaced Upload address: " + this.endpoint);

        consoleLogger.println("[TCDeploy] Replaced Publish path: " + replacedPublishPath);

        consoleLogger.println("[TCDeploy] Replaced Description: " + replacedDescription);

        // A build already worse than SUCCESS (unstable, failed or aborted) is left as it is: the
        // step returns true without archiving anything.
        if (build.getResult().isWorseThan(Result.SUCCESS)) {
            consoleLogger.println("[TCDeploy] Current build failed, Toast Cloud Deploy(TCD) upload skipped.");

            return true;
        }

        // When the parent's checks fail, the result is set to FAILURE here and true is returned,
        // unlike the path and archive checks below, which return false.
        if (!super.perform(build, launcher, listener)) {
            build.setResult(Result.FAILURE);
            return true;
        }

        if (StringUtils.isEmpty(getArtifactVersion())) {
            consoleLogger.println("[TCDeploy] Binary version: default version (yyyyMMddHHmmss format.)");
        } else {
            consoleLogger.println("[TCDeploy] Binary version: "
                    + parser.parse(build.getBuildVariables()));
        }

        if (isFullScan(getIncludes())) {
            consoleLogger.println("[TCDeploy] Ant include pattern is empty.");
        } else {
            consoleLogger.println("[TCDeploy] Ant include pattern: " + getIncludes());
        }

        if (isFullScan(getExcludes())) {
            consoleLogger.println("[TCDeploy] Ant exclude pattern is empty.");
        } else {
            consoleLogger.println("[TCDeploy] Ant exclude pattern: " + getExcludes());
        }

        // The publish path is resolved against the workspace root, so /ws with "target/dist" gives
        // /ws/target/dist. The FilePath is bound to the launcher's channel, so the existence
        // checks and archiving run on that node.
        File workspaceRoot = new File(build.getWorkspace().toURI()).getAbsoluteFile();
        File buildResultRoot = new File(workspaceRoot, replacedPublishPath);
        FilePath publishPath = new FilePath(launcher.getChannel(), buildResultRoot.getAbsolutePath());
        consoleLogger.println("[TCDeploy] Expanded publish path: " + publishPath.toURI());

        if (!publishPath.exists()) {
            consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX + "Publish path is not exist.");

            return false;
        }

        if (!publishPath.isDirectory()) {
            consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX + "Publish path is not directory.");
            return false;
        }

        ZipFile zipFile = null;
        File archiveTempFile = null;
        // createTempDirectory gives every run a new directory, so a fixed archive file name does
        // not clash between runs in this JVM.
        File tempDir = Files.createTempDirectory("deployPlugins").toFile();
        FileOutputStream fos = null;

        try {
            archiveTempFile = makeArchiveTempFile(tempDir, parser, build);
            fos = new FileOutputStream(archiveTempFile);
            ArchiverFactory archiverFactory;

            // Normal maps to default deflate and Maximum to best compression; any other value,
            // including null, falls through to the no-compression archiver.
            if (compressionLevelType == CompressionLevelType.Normal) {
                archiverFactory = TCDArchiverFactory.DEFAULT_COMPRESSION_ZIP;
            } else if (compressionLevelType == CompressionLevelType.Maximum) {
                archiverFactory = TCDArchiverFactory.BEST_COMPRESSION_ZIP;
            } else {
                archiverFactory = TCDArchiverFactory.NO_COMPRESSION_ZIP;
            }


            // The returned count is the number of files the glob selected; it decides the
            // empty-archive check below.
            int archivedContentCount =
                    publishPath.archive(archiverFactory, fos,
                            new DirScanner.Glob(this.includes, this.excludes, false));

            try {
                // The finished archive is reopened and read back only to print each entry name,
                // numbered from 1, to the console.
                zipFile = new ZipFile(archiveTempFile);
                Enumeration<ZipArchiveEntry> zipEntries = zipFile.getEntries();
                consoleLogger.println("[TCDeploy] ------------------------------- Zip Contents Start " +
                                "-------------------------------");
                int contentCount = 0;

                while (zipEntries.hasMoreElements()) {
                    consoleLogger.println("\t" + (++contentCount) + ":\t" + zipEntries.nextElement().getName());
                }

                consoleLogger.println("[TCDeploy] -------------------------------- Zip Contents End " +
                                "--------------------------------");
            } finally {
                if (zipFile != null) {
                    zipFile.close();
                }
            }

            consoleLogger.println("[TCDeploy] Archive Compression Level: " + compressionLevelType.name());
            consoleLogger.println("[TCDeploy] Archive temp file path: " + archiveTempFile.getAbsolutePath());
            consoleLogger.println("[TCDeploy] Archive temp file size: " + archiveTempFile.length());
            consoleLogger.println("[TCDeploy] Archived content count: " + archivedContentCount);

            // An archive with no entries stops the step before any upload and returns false.
            if (archivedContentCount == 0) {
                consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX + "Archived content is empty. check include " +
                                "or exclude filter value.");

                return false;
            }

            // Upload limit is 2048 MB per archive
            if (archiveTempFile.length() > TCDeployConstants.MAX_BYTE_SIZE) {
                // A file of exactly that size is still accepted.
                consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX +
                        "Upload up to " + TCDeployConstants.MAX_MEGA_BYTE_SIZE + "MB per zip file.");

                return false;
            }

            fos.flush();

            consoleLogger.println("[TCDeploy] ------------------------------- Upload Start " +
                            "-------------------------------");

            try {
                // The upload receives the resolved keys, id and description, the version from
                // parser.parse, the server application type and the raw endpoint. Any exception is
                // printed and turns into a false return.
                new TcdUploadTask(archiveTempFile,
                        replacedBinaryGroupKey,
                        parser.parse(build.getBuildVariables()),
                        replacedAppKey,
                        replacedArtifactId,
                        getApplicationType(),
                        endpoint,
                        replacedDescription).execute();

                consoleLogger.println("[TCDeploy] -------------------------------- Upload End " +
                                "--------------------------------");

            } catch (Exception e) {
                consoleLogger.println(e.getMessage());
                consoleLogger.println(TCDeployConstants.CONSOLE_ERR_PREFIX +
                        "-------------------- Upload Fail " +
                        "End --------------------------------");
                return false;
            }
        } finally {
            // Cleanup runs on every exit path. The stream is closed before the file is deleted,
            // and the file is deleted before the directory, because File.delete removes only an
            // empty directory.
            if (fos != null) {
                fos.close();
            }
            if (archiveTempFile != null) {
                archiveTempFile.delete();
            }
            tempDir.delete();
        }

        return true;
    }

    /**
     * A configured name that resolves to null or "" falls back to the generated default name;
     * otherwise the resolved name is used as given inside the temp directory.
     */
    private File makeArchiveTempFile(File tempDir, DefinedValueStringParser parser, AbstractBuild<?, ?> build) {
        String replacedArchiveFileName = parser.parse(build.getBuildVariables(), this.getArchiveFileName());
        return new File(
                tempDir,
                (StringUtils.isEmpty(replacedArchiveFileName)) ? makeDefaultArchiveFileName(parser, build) :
                        replacedArchiveFileName);
    }

    /**
     * With artifact id "web", this builds "tcdeploy-artifactid-web-" plus the build start date in
     * the parser's default format plus ".zip".
     */
    private String makeDefaultArchiveFileName(DefinedValueStringParser parser, AbstractBuild<?,?> build) {
        String replacedArtifactId = parser.parse(build.getBuildVariables(), this.getArtifactId());
        String fileBaseName = "tcdeploy-artifactid-" + replacedArtifactId + "-";
        return fileBaseName
                + new SimpleDateFormat(DefinedValueStringParser.DEFAULT_FILE_NAME_DATE_FORMAT).format(parser.getBuildStartDate())
                + TCDeployServerPublisher.ZIP_FILE_EXTENSION;
    }

    /**
     * True for null or "", which only chooses the console message about the pattern; the raw
     * pattern still goes to the glob.
     */
    private boolean isFullScan(String globPattern) {
        if (StringUtils.isEmpty(globPattern)) {
            return true;
        }
        return false;
    }


    public String getArchiveFileName() {
        return this.archiveFileName;
    }

    public String getIncludes() {
        return this.includes;
    }

    public String getExcludes() {
        return this.excludes;
    }

    public CompressionLevelType getCompressionLevelType() {
        return compressionLevelType;
    }

    /**
     * Final so subclasses cannot change the type that perform sends with every upload.
     */
    @Override
    public final ApplicationType getApplicationType() {
        return ApplicationType.server;
    }

    public String getArtifactVersion() {
        return this.artifactVersion;
    }


    @Extension
    public static final class DescriptorImpl extends TCDeployPublisherCommonDescriptor {

        private static final String DISPLAY_NAME = "Upload Server Artifact to Toast Cloud Deploy(TCD)";

        /**
         * load() restores the descriptor's saved global configuration when Jenkins creates this
         * extension.
         */
        public DescriptorImpl() {
            load();
        }

        @Override
        public String getDisplayName() {
            return DISPLAY_NAME;
        }


        /**
         * Any version value is accepted, including empty, which the log reports as the default
         * version.
         */
        public FormValidation doCheckArtifactVersion(@QueryParameter String value) {
            return FormValidation.ok();
        }

        /**
         * Only an ERROR from the parent check is passed on; a parent warning or OK becomes a plain
         * OK.
         */
        @Override
        public FormValidation doCheckPublishPath(@QueryParameter String value) {
            FormValidation fv = super.doCheckPublishPath(value);

            if (fv.kind == FormValidation.Kind.ERROR) {
                return fv;
            }

            return FormValidation.ok();
        }

        /**
         * An empty name is valid because perform then generates the default archive name; anything
         * else must match ZIP_FILE_PATTERN.
         */
        public FormValidation doCheckArchiveFileName(@QueryParameter String value) {
            if (StringUtils.isEmpty(value))
                return FormValidation.ok();

            if (Pattern.matches(ZIP_FILE_PATTERN, value)) {
                return FormValidation.ok();
            }

            return FormValidation.error("Please set a zip file name only.");
        }

        public ListBoxModel doFillCompressionLevelTypeItems() {
            return CompressionLevelType.getFillItems();
        }
    }
}
