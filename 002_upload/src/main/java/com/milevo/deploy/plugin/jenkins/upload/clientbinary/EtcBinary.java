/*
 * Declares the catch-all binary kind: checkExtension accepts any extension for the etc type, so
 * its descriptor keeps only the base checks for empty includes and the forbidden glob.
 */
package com.milevo.deploy.plugin.jenkins.upload.clientbinary;

import com.milevo.deploy.plugin.jenkins.upload.type.BinaryType;

import hudson.Extension;

import org.kohsuke.stapler.DataBoundConstructor;

public class EtcBinary extends ClientBinary {

    private static final BinaryType BINARY_TYPE = BinaryType.etc;

    @DataBoundConstructor
    public EtcBinary(String artifactVersion, String binaryIncludes) {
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
            return "ETC Binary";
        }
    }

}
