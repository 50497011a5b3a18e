/*
 * Maps each deployment phase to a host prefix used to build the upload URI; release uses no
 * prefix.
 */
package com.milevo.deploy.core.type;

import java.util.ArrayList;
import java.util.List;

/**
 * Phase Type.
 */
public enum PhaseType {

    release(""),
    beta("beta-"),
    alpha("alpha-"),
    dev("dev-"),
    local("local-");

    private String urlPrefix;

    private static final List<String> phaseTypes = new ArrayList<String>();

    static {
        for (PhaseType me : PhaseType.values()) {
            PhaseType.phaseTypes.add(me.name());
        }
    }

    private PhaseType(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getUrlPrefixWithProtocol() {
        if (this == local) {
            return "http://" + urlPrefix;
        } else {
            return "https://" + urlPrefix;
        }
    }

    public static final String getNames() {
        return phaseTypes.toString();
    }

}
