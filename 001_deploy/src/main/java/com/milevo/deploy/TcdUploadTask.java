/*
 * Sends one multipart POST to a deploy service and checks the reply. The constructor stores values
 * that TcdTask has already checked; execute builds the URI from the phase prefix and artifactId,
 * adds the common parts and the client-only parts, sends the request and reads the JSON body into
 * TcdModel. A bad HTTP status, an empty body or an unsuccessful result each raise an exception.
 * The getters only expose the stored values.
 */
package com.milevo.deploy;

import com.milevo.deploy.core.type.ApplicationType;
import com.milevo.deploy.core.type.BinaryType;
import com.milevo.deploy.core.type.PhaseType;
import com.milevo.deploy.exception.TcdUploadException;
import com.milevo.deploy.model.TcdModel;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Upload data to TOAST Cloud Deploy Service.
 */
final class TcdUploadTask {

    /**
     * UTF-8 text type, so non-ASCII version or description text survives; the appKey part uses
     * ContentType.TEXT_PLAIN, which is ISO-8859-1.
     */
    private static final ContentType TEXT_PLAIN_UTF8 = ContentType.create("text/plain", MIME.UTF8_CHARSET);

    private final String appKey;
    private final String artifactId;
    private final ApplicationType applicationType;
    private final BinaryType binaryType;
    private final File binaryFile;
    private final File metaFile;
    private final String version;
    private final String description;
    private final PhaseType phaseType;

    public TcdUploadTask(String appKey,
                         String artifactId,
                         ApplicationType applicationType,
                         BinaryType binaryType,
                         File binaryFile,
                         File metaFile,
                         String version,
                         String description,
                         PhaseType phaseType) {
        this.appKey = appKey;
        this.artifactId = artifactId;
        this.applicationType = applicationType;
        this.binaryType = binaryType;
        this.binaryFile = binaryFile;
        this.metaFile = metaFile;
        this.version = version;
        this.description = description;
        this.phaseType = phaseType;
    }

    public void execute() throws Exception {
        // Switches off the log4j logger for org.apache.http for the whole process, not just this
        // call.
        Logger.getLogger("org.apache.http").setLevel(Level.OFF); // hide http log

        StringBody appKey = new StringBody(this.appKey, ContentType.TEXT_PLAIN);
        // Phase picks the scheme and host prefix: beta with artifactId 42 gives an https URI whose
        // host starts with "beta-" and whose path ends in /artifact/42, while local uses http.
        String requestUri = phaseType.getUrlPrefixWithProtocol() + "api-deploy.cloud.toast.com/api/binary/upload/artifact/" + artifactId;
        StringBody applicationType = new StringBody(this.applicationType.name(), TEXT_PLAIN_UTF8);
        FileBody binaryFileBody = new FileBody(binaryFile);

        HttpPost method = new HttpPost(requestUri);

        MultipartEntityBuilder meb = MultipartEntityBuilder.create()
                .addPart("appKey", appKey)
                .addPart("applicationType", applicationType)
                .addTextBody("version", version, TEXT_PLAIN_UTF8)
                .addTextBody("description", description, TEXT_PLAIN_UTF8)
                .addPart("binaryFile", binaryFileBody)
        ;

        if (this.applicationType == ApplicationType.client) {
            // The constructor accepts a null binaryType, so the client branch checks it here
            // before calling name().
            if (binaryType == null) {
                throw new TcdUploadException("required binaryType attribute.");
            }

            meb.addPart("osType", new StringBody(binaryType.name(), TEXT_PLAIN_UTF8));
            // The meta file part is added only when the type expects one and a file was given;
            // otherwise it is left out without error.
            if (binaryType.hasMetafile() && metaFile != null) {
                meb.addPart("metaFile", new FileBody(metaFile));
            }
        }

        HttpEntity requestEntity = meb.build();

        method.setEntity(requestEntity);

        // A new client is made for each upload and closed in the finally block, even when execute
        // throws.
        CloseableHttpClient httpClient = HttpClients.createDefault();

        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

            @Override
            public String handleResponse(final HttpResponse response) throws IOException {
                int status = response.getStatusLine().getStatusCode();
                // Only 200, 201 and 204 are accepted; any other status throws before the body is
                // read.
                if (!(status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED || status == HttpStatus.SC_NO_CONTENT)) {
                    throw new ClientProtocolException("Unexpected response status: " + status);
                }

                HttpEntity entity = response.getEntity();
                // A response with no entity returns null, which the code after execute turns into
                // an empty-response error; a 204 reply without a body therefore ends as that error
                // too.
                return entity != null ? EntityUtils.toString(entity) : null;
            }

        };

        String result;
        try {
            result = httpClient.execute(method, responseHandler);
        } finally {
            httpClient.close();
        }
        if (result == null) {
            throw new TcdUploadException("Empty Response Data Error");
        }
        
        // Jackson maps the JSON body onto TcdModel; an unsuccessful result is reported with its
        // result value.
        TcdModel tcdModel = new ObjectMapper().readValue(result, TcdModel.class);
        if (!tcdModel.isSuccess()) {
            throw new TcdUploadException("Upload Fail Result Code: " + tcdModel.getResult());
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public BinaryType getBinaryType() {
        return binaryType;
    }

    public File getBinaryFile() {
        return binaryFile;
    }

    public File getMetaFile() {
        return metaFile;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public PhaseType getPhaseType() {
        return phaseType;
    }
}
