/*
 * Ant task that checks its string attributes, turns them into enum values and files, and hands
 * them to TcdUploadTask, which sends the upload. Ant calls the setters for the build-file
 * attributes before execute runs. Checks run in a fixed order: appKey, numeric artifactId, binary
 * path, application type, then phase (default release). Only client applications get binary type,
 * extension and meta file checks. Every failure, including any exception from the upload, ends the
 * build as a BuildException.
 */
package com.milevo.deploy;

import com.milevo.deploy.core.type.ApplicationType;
import com.milevo.deploy.core.type.BinaryType;
import com.milevo.deploy.core.type.PhaseType;
import com.milevo.deploy.util.StringUtils;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * TOAST Cloud Deploy Ant Task
 */
public class TcdTask extends Task {

    /**
     * Per-file size limit in megabytes, reported in the size error message.
     */
    public static final long MAX_MEGA_BYTE_SIZE = 500;

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, computed as long because the megabyte constant is
     * long; checkBinaryFile rejects only lengths strictly greater, so a file of exactly this size
     * passes.
     */
    public static final long MAX_BYTE_SIZE = MAX_MEGA_BYTE_SIZE * 1024 * 1024;

    private String appKey;
    private String artifactId;
    private String applicationType;
    private String binaryType;
    private String binaryFilePath;
    private String metaFilePath;
    private String version;
    private String description;
    private String phase;

    @Override
    public void execute() throws BuildException {
        if (StringUtils.isEmpty(appKey)) {
            throw new BuildException("appKey attribute must be set!");
        }

        if (StringUtils.isEmpty(artifactId)) {
            throw new BuildException("artifactId attribute must be set!");
        }
        // Pattern.matches needs the whole string to match one or more digits, so "42" passes while
        // "4a2", "-1" or " 42" fail; the value later becomes the last path segment of the upload
        // URI.
        if (!Pattern.matches("\\d+", artifactId)) {
            throw new BuildException("artifactId attribute must be number!");
        }

        if (StringUtils.isEmpty(binaryFilePath)) {
            throw new BuildException("binaryFilePath attribute must be set!");
        }

        if (StringUtils.isEmpty(applicationType)) {
            throw new BuildException("applicationType attribute must be set!");
        }
        ApplicationType applicationTypeEnum;
        try {
            // valueOf is case-sensitive, so "client" works but "Client" throws and is reported
            // with the list of names, e.g. [server, client].
            applicationTypeEnum = ApplicationType.valueOf(applicationType);
        } catch (IllegalArgumentException e) {
            throw new BuildException("applicationType is wrong!, available applicationType:" + ApplicationType.getNames(), e);
        }

        PhaseType phaseType;
        // A missing phase falls back to release, whose URL prefix is empty.
        if (StringUtils.isEmpty(phase)) {
            phaseType = PhaseType.release;
        } else {
            try {
                phaseType = PhaseType.valueOf(phase);
            } catch (IllegalArgumentException e) {
                throw new BuildException("phase is wrong!");
            }
        }

        BinaryType binaryTypeEnum;
        File binaryFileObj;
        File metaFileObj;
        // Client uploads need a binary type, and that type decides which extensions are accepted
        // for the binary and the meta file.
        if (applicationTypeEnum == ApplicationType.client) {
            if (StringUtils.isEmpty(binaryType)) {
                throw new BuildException("binaryType attribute must be set!");
            }
            try {
                binaryTypeEnum = BinaryType.valueOf(binaryType);
            } catch (IllegalArgumentException e) {
                throw new BuildException("binaryType is wrong!, available binaryType:" + BinaryType.getNames(), e);
            }
            if (!StringUtils.isAllowedExtension(binaryFilePath, binaryTypeEnum.getAllowedExtension())) {
                throw new BuildException("binaryFilePath's extension is wrong!, available extension:" + binaryTypeEnum.getAllowedExtension());
            }

            binaryFileObj = new File(binaryFilePath);
            // The type name is used as the prefix in the error messages, e.g. "iOS file is not
            // file type: ...".
            checkBinaryFile(binaryFileObj, binaryTypeEnum.name());

            // Of the shown types only iOS requires a meta file; for the others metaFilePath is
            // ignored.
            if (binaryTypeEnum.hasMetafile()) {
                if (StringUtils.isEmpty(metaFilePath)) {
                    throw new BuildException("metaFileName attribute must be set!");
                }
                if (!StringUtils.isAllowedExtension(metaFilePath, binaryTypeEnum.getAllowedMetaFileExtension())) {
                    throw new BuildException("metaFileName's extension is wrong!, available extension:" + binaryTypeEnum.getAllowedMetaFileExtension());
                }

                metaFileObj = new File(metaFilePath);
                checkBinaryFile(metaFileObj, "meta");
            } else {
                metaFileObj = null;
            }

        } else {
            // Server uploads carry no binary type and no meta file; metaFilePath is cleared even
            // if the build file set it.
            binaryTypeEnum = null;
            binaryFileObj = new File(binaryFilePath);
            checkBinaryFile(binaryFileObj, "binary");

            metaFilePath = null;
            metaFileObj = null;
        }

        // Unset version and description become empty strings, so TcdUploadTask always gets
        // non-null values for its text parts.
        if (version == null) {
            version = "";
        }
        if (description == null) {
            description = "";
        }

        // Any exception from the upload, such as an IO error, a bad HTTP status or a failed result
        // code, is wrapped so Ant fails the build.
        try {
            new TcdUploadTask(
                    appKey,
                    artifactId,
                    applicationTypeEnum,
                    binaryTypeEnum,
                    binaryFileObj,
                    metaFileObj,
                    version,
                    description,
                    phaseType).execute();
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }

    /**
     * Checks run in order: canRead is false for a missing or unreadable path; a readable directory
     * then fails isFile; only a readable regular file reaches the size check against
     * MAX_BYTE_SIZE.
     */
    private void checkBinaryFile(File binaryFileObj, String prefix) {
        if (!binaryFileObj.canRead()) {
            throw new BuildException(prefix + " file is not exist or not enough permission to read: " + binaryFileObj.getAbsolutePath());
        }
        if (!binaryFileObj.isFile()) {
            throw new BuildException(prefix + " file is not file type: " + binaryFileObj.getAbsolutePath());
        }
        if (binaryFileObj.length() > MAX_BYTE_SIZE) {
            throw new BuildException("Upload up to " + MAX_MEGA_BYTE_SIZE + "MB per file:" + binaryFileObj.getAbsolutePath());
        }
    }

    /**
     * Ant maps each build-file attribute, such as appKey, to the matching setter; values stay raw
     * strings until execute checks them.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public void setBinaryType(String binaryType) {
        this.binaryType = binaryType;
    }

    public void setBinaryFilePath(String binaryFilePath) {
        this.binaryFilePath = binaryFilePath;
    }

    public void setMetaFilePath(String metaFilePath) {
        this.metaFilePath = metaFilePath;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Overrides the inherited Ant setter, so the description attribute is stored only in this
     * class's field and sent as upload text.
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }
}
