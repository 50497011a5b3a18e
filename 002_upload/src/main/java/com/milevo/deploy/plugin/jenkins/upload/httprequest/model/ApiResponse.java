package com.milevo.deploy.plugin.jenkins.upload.httprequest.model;

import lombok.Data;

/**
 * The deploy API's answer: a header that tells whether the call succeeded, and a body that the
 * token call fills.
 */
@Data
public class ApiResponse {
    private ApiHeader header;
    private ApiBody body;
}
