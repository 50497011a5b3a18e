/*
 * Shared descriptor for client binary kinds: Jenkins calls its doCheck methods to validate the
 * binaryIncludes and artifactVersion form fields, and subclasses tighten the includes check with
 * an extension rule.
 */
package com.milevo.deploy.plugin.jenkins.upload.clientbinary;

import com.milevo.deploy.plugin.jenkins.upload.DefinedValueStringParser;

import hudson.model.Descriptor;
import hudson.util.FormValidation;

import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

public abstract class ClientBinaryDescriptor extends Descriptor<ClientBinary> {

    protected ClientBinaryDescriptor(Class<? extends ClientBinary> clazz) {
        super(clazz);
    }

    protected ClientBinaryDescriptor() {
        super();
    }

    @Override
    public boolean configure(StaplerRequest req, JSONObject json) throws FormException {
        // Binds the submitted JSON onto the descriptor's own properties before the default save
        // handling runs.
        req.bindJSON(this, json);
        return super.configure(req, json);
    }

    public FormValidation doCheckBinaryIncludes(@QueryParameter String value) {
        if (StringUtils.isEmpty(value)) {
            return FormValidation.error("Please set a binary includes.");
        }
        if (ClientBinary.hasForbiddenGLOBPattern(value)) {
            return FormValidation.error("'**' glob pattern is forbidden.");
        }
        return FormValidation.ok();
    }

    public FormValidation doCheckArtifactVersion(@QueryParameter String value) {
        // Collects expression keys the parser does not define; if it returned ["foo","bar"], the
        // error would show "foo,bar".
        List<String> invalidExpressions = DefinedValueStringParser.getInvalidExpression(value);
        if (invalidExpressions.size() > 0) {
            return FormValidation.error("\"" + StringUtils.join(invalidExpressions, ",") + "\" are undefined expression keys. Pleass click (?) button");
        }
        return FormValidation.ok();
    }
}
