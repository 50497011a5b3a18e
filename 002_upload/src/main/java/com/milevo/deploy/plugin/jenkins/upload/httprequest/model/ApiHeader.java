/*
 * Lombok data holder for a response header's status fields.
 */
package com.milevo.deploy.plugin.jenkins.upload.httprequest.model;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class ApiHeader {
	/**
	 * Keeps the JSON key isSuccessful, since Lombok's isSuccessful() getter would otherwise map to
	 * "successful".
	 */
	@JsonProperty("isSuccessful")
    private boolean isSuccessful;
    private long serverTime;
    private String resultCode;
    private String resultMessage;
}
