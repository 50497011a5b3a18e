/*
 * Lists the two application kinds the upload accepts and builds, once when the class loads, a
 * bracketed name list used in error messages.
 */
package com.milevo.deploy.core.type;

import java.util.ArrayList;
import java.util.List;

/**
 * ApplicationType of TOAST Cloud Deploy Service.
 */
public enum ApplicationType {
    server,
    client;

    private static final List<String> applicationTypes = new ArrayList<String>();

    static {
        for (ApplicationType me : ApplicationType.values()) {
            ApplicationType.applicationTypes.add(me.name());
        }
    }

    public static final String getNames() {
        return applicationTypes.toString();
    }

}
