/*
 * Lists the client binary kinds, each with its binary extension, whether a meta file is required,
 * and the meta file extension. A bracketed name list for error messages is built once when the
 * class loads.
 */
package com.milevo.deploy.core.type;

import java.util.ArrayList;
import java.util.List;

/**
 * Binary Type.
 */
public enum BinaryType {

    /**
     * Only iOS requires a meta file, and for that file plist is the accepted extension.
     */
    iOS("ipa", true, "plist"),
    Android("apk", false, ""),
    etc("*", false, "");

    private final String allowedExtension;
    private final boolean hasMetaFile;
    private final String allowedMetaFileExtension;

    private static final List<String> binaryTypes = new ArrayList<String>();

    static {
        for (BinaryType me : BinaryType.values()) {
            BinaryType.binaryTypes.add(me.name());
        }
    }

    private BinaryType(String allowedExtension, boolean hasMetaFile, String allowedMetaFileExtension) {
        this.allowedExtension = allowedExtension;
        this.hasMetaFile = hasMetaFile;
        this.allowedMetaFileExtension = allowedMetaFileExtension;
    }

    public String getAllowedExtension() {
        return allowedExtension;
    }

    public boolean hasMetafile() {
        return hasMetaFile;
    }

    public String getAllowedMetaFileExtension() {
        return allowedMetaFileExtension;
    }

    public static final String getNames() {
        return binaryTypes.toString();
    }
}
