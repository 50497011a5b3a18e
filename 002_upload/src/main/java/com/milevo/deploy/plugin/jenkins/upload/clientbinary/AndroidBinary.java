/*
 * Declares the Android kind of client binary: it reuses the shared upload flow of ClientBinary and
 * only supplies its binary type, whose allowed extension drives both the upload-time checks and
 * the form validation in its descriptor.
 */
package com.milevo.deploy.plugin.jenkins.upload.clientbinary;

import com.milevo.deploy.plugin.jenkins.upload.type.BinaryType;

import hudson.Extension;
import hudson.util.FormValidation;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

public class AndroidBinary extends ClientBinary {

    private static final BinaryType BINARY_TYPE = BinaryType.Android;

    @DataBoundConstructor
    public AndroidBinary(String artifactVersion, String binaryIncludes) {
        super(artifactVersion, binaryIncludes);
    }

    @Override
    protected final BinaryType getBinaryType() {
        return BINARY_TYPE;
    }

    @Extension
    public static final class DescriptorImpl extends ClientBinaryDescriptor {

        @Override
        public String getDisplayName() {
            return "Android Binary";
        }

        @Override
        public FormValidation doCheckBinaryIncludes(@QueryParameter String value) {
            if (StringUtils.isEmpty(value)) {
                return FormValidation.error("Please set a " + BINARY_TYPE.getAllowedExtension() + " file include.");
            }
            if (hasForbiddenGLOBPattern(value)) {
                return FormValidation.error("'**' glob pattern is forbidden.");
            }
            if (!checkExtension(value, BINARY_TYPE.getAllowedExtension())) {
                return FormValidation.error("allowed " + BINARY_TYPE.getAllowedExtension() + " file include extension: " + BINARY_TYPE.getAllowedExtension());
            }
            return FormValidation.ok();
        }
    }
}
