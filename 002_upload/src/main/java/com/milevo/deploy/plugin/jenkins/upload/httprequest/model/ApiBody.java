/*
 * Lombok-generated accessors expose a numeric binary key and an upload URL string.
 */
package com.milevo.deploy.plugin.jenkins.upload.httprequest.model;

import lombok.Data;

@Data
public class ApiBody {
    long binaryKey;
    String uploadUrl;
}
