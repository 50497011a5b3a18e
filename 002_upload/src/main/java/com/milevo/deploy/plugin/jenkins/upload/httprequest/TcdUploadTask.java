/*
 * Uploads a build binary to a deploy service in two HTTP calls. execute first calls
 * getUploadUrlFromTcdApi, which POSTs the binary's metadata as a multipart form to a token
 * endpoint under uploadAddress and returns the upload URL from the JSON reply. execute then POSTs
 * the binary, and for client builds an optional meta file, to that URL. Each call builds its own
 * TLSv1.2-only HTTP client and accepts only status 200, 201 or 204 with a non-empty body whose
 * header reports success. Each call closes its client in a finally block.
 */
package com.milevo.deploy.plugin.jenkins.upload.httprequest;

import com.milevo.deploy.plugin.jenkins.upload.httprequest.exception.TcdUploadException;
import com.milevo.deploy.plugin.jenkins.upload.httprequest.model.ApiResponse;
import com.milevo.deploy.plugin.jenkins.upload.type.ApplicationType;
import com.milevo.deploy.plugin.jenkins.upload.type.BinaryType;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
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

public class TcdUploadTask {
	private final File binary;
	private final File metaFile;
	
	/**
	 * Client 인 경우 binaryType이 필요합니다.
	 */
	private final BinaryType binaryType;
	/**
	 * Client 인 경우 binaryGroupKey는 0입니다..
	 * Server의 경우 빌드서버에서 관리하는 Tag 값
	 */
	private final String binaryGroupKey;
	
	/**
	 * 빌드 서버에서 관리하는 버전
	 */
	private final String version;
	/**
	 * 프로젝트 App Key
	 */
	private final String appKey;
	/**
	 * 프로젝트 모듈 이름
	 */
	private final String artifactId;
	/**
	 * 서버, 클라이언트 구분
	 */
	private final ApplicationType applicationType;
	
	/**
	 * 서비스 서버 url
	 */
	private final String uploadAddress;
	/**
	 * 라벨링
	 */
	private final String description;
	
	/**
	 * Declares UTF-8 on every text part of the metadata form, so non-ASCII values such as a
	 * description are sent as UTF-8.
	 */
	private static final ContentType TEXT_PLAIN_UTF8 = ContentType.create("text/plain", MIME.UTF8_CHARSET);
	
	/**
	 * Shorter form for uploads without a meta file: binaryType and metaFile stay null.
	 */
	public TcdUploadTask(File binary, String binaryGroupKey, String version, String appKey, String artifactId,
			ApplicationType applicationType, String uploadAddress, String description) {
		this(binary, null, null, binaryGroupKey, version, appKey, artifactId, applicationType, uploadAddress, description);
	}
	
	public TcdUploadTask(File binary, File metaFile, BinaryType binaryType, String binaryGroupKey, String version, String appKey, String artifactId,
			ApplicationType applicationType, String uploadAddress, String description) {
		this.binary = binary;
		this.metaFile = metaFile;
		this.binaryType = binaryType;
		// A null group key becomes "0", the value client uploads use; it fills both the
		// {binaryGroupKey} path segment and the binaryGroupKey form field.
		if (binaryGroupKey == null) {
			this.binaryGroupKey = "0";
		} else {
			this.binaryGroupKey = binaryGroupKey;
		}
		this.artifactId = artifactId;
		this.version = version;
		this.appKey = appKey;
		this.applicationType = applicationType;
		this.uploadAddress = uploadAddress;
		this.description = description;
	}
	
	/**
	 * The file is sent only after the token call returns an upload URL. Any failure there (bad
	 * status, empty body, unsuccessful header) ends execute before any file data goes out.
	 */
	public void execute() throws IOException, TcdUploadException, KeyManagementException, NoSuchAlgorithmException {
		// Sets the shared log4j logger for Apache HttpClient to OFF; this is process-wide and
		// stays in effect after execute returns.
		Logger.getLogger("org.apache.http").setLevel(Level.OFF);
		
		String uploadUrl = getUploadUrlFromTcdApi();
		
		HttpPost method = new HttpPost(uploadUrl);
		
		FileBody binaryFile = new FileBody(binary);
		
		// The binary always goes in the part named "file". The meta file part is added only for
		// client builds whose binaryType has a meta file and when metaFile is set, the same
		// condition getUploadUrlFromTcdApi uses for metaFileName, so the two must change together.
		MultipartEntityBuilder meb = MultipartEntityBuilder.create().addPart("file", binaryFile);
		if (ApplicationType.client == applicationType) {
			if (binaryType.hasMetafile() && metaFile != null) {
				meb.addPart("metaFile", new FileBody(metaFile));
			}
		}
		
		HttpEntity requestEntity = meb.build();
		method.setEntity(requestEntity);
		
		// Only TLSv1.2 is enabled. Passing null cipher suites keeps the socket's defaults, and the
		// browser-compatible verifier checks the host name against the certificate.
		SSLContext sslContext = SSLContexts.custom()
				.useTLS()
				.useProtocol("TLSv1.2")
				.build();
		SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
				sslContext,
				new String[] {"TLSv1.2"},
				null, 
				SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER 
			);
		
		CloseableHttpClient httpClient = HttpClients.custom()
										.setSSLSocketFactory(sslSocketFactory)
										.build();
		
		// Any status other than 200, 201 or 204 throws ClientProtocolException, an IOException
		// that propagates out of execute. Otherwise the body is read as a string, or as null when
		// there is no entity, for example a 204 without body.
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(
					final HttpResponse response) throws IOException {
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK
						&& status != HttpStatus.SC_CREATED
						&& status != HttpStatus.SC_NO_CONTENT) {
					throw new ClientProtocolException(
							"Unexpected response status: " + status);
				}
				HttpEntity entity = response.getEntity();
				return entity != null ? EntityUtils.toString(entity) : null;
			}
		};

		String result;
		try {
			result = httpClient.execute(method, responseHandler);
			// A null body becomes TcdUploadException, so a reply without content counts as failure
			// here.
			if (result == null) {
				throw new TcdUploadException("Empty Response Data Error");
			} else {
				// The JSON reply is mapped onto ApiResponse with Jackson; malformed JSON makes
				// readValue throw an IOException.
				ApiResponse apiResponse = new ObjectMapper().readValue(result, ApiResponse.class);
				if (!apiResponse.getHeader().isSuccessful()) {
					throw new TcdUploadException("Upload Fail Result Code: " + apiResponse.getHeader());
				}
			}
		} finally {
			// Closing in finally releases the client's connections whether the request succeeded,
			// failed on status, or failed while parsing.
			httpClient.close();
		}
	}
	
	/**
	 * Registers the binary's metadata with the deploy API and returns the URL the binary is uploaded to.
	 */
	private String getUploadUrlFromTcdApi() throws IOException, TcdUploadException, KeyManagementException, NoSuchAlgorithmException {
		String tcdTokenUrl = "/api/v2.0/projects/{appkey}/artifacts/{artifactId}/binary-group/{binaryGroupKey}/token";
		
		StringBody appKey = new StringBody(this.appKey, TEXT_PLAIN_UTF8);
		StringBody artifactId = new StringBody(this.artifactId, TEXT_PLAIN_UTF8);
		StringBody applicationType = new StringBody(this.applicationType.name(), TEXT_PLAIN_UTF8);
		StringBody binaryGroupKey = new StringBody(this.binaryGroupKey, TEXT_PLAIN_UTF8);
		StringBody version = new StringBody(this.version, TEXT_PLAIN_UTF8);
		StringBody description = new StringBody(this.description, TEXT_PLAIN_UTF8);
		StringBody fileName = new StringBody(binary.getName(), TEXT_PLAIN_UTF8);
		// File.length() gives 0 for a missing file, so the size field is then "0" rather than an
		// error.
		StringBody fileSize = new StringBody(String.valueOf(binary.length()), TEXT_PLAIN_UTF8);
		
		String replacedUrl = uploadAddress + tcdTokenUrl.replace("{appkey}", this.appKey).replace("{artifactId}", this.artifactId).replace("{binaryGroupKey}", this.binaryGroupKey);
		HttpPost method = new HttpPost(replacedUrl);
		
		MultipartEntityBuilder meb =
				MultipartEntityBuilder.create()
					.addPart("appKey", appKey)
					.addPart("artifactId", artifactId)
					.addPart("binaryGroupKey", binaryGroupKey)
					.addPart("applicationType", applicationType)
					.addPart("version", version)
					.addPart("description", description)
					.addPart("fileName", fileName)
					.addPart("fileSize", fileSize);
		
		// Client builds also send the binaryType constant name as "os"; metaFileName follows the
		// same condition execute uses for the metaFile part.
		if (ApplicationType.client == this.applicationType) {
			meb.addPart("os", new StringBody(binaryType.name(), TEXT_PLAIN_UTF8));
			if (binaryType.hasMetafile() && metaFile != null) {
				meb.addPart("metaFileName", new StringBody(metaFile.getName(), TEXT_PLAIN_UTF8));
			}
		}
		
		HttpEntity requestEntity = meb.build();
		method.setEntity(requestEntity);
		
		SSLContext sslContext = SSLContexts.custom()
			.useTLS()
			.useProtocol("TLSv1.2")
			.build();
		
		SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
				sslContext,
				new String[] {"TLSv1.2"},
				null, 
				SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER 
			);

		CloseableHttpClient httpClient = HttpClients.custom()
										.setSSLSocketFactory(sslSocketFactory)
										.build();

		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(
					final HttpResponse response) throws IOException {
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK
						&& status != HttpStatus.SC_CREATED
						&& status != HttpStatus.SC_NO_CONTENT) {
					throw new ClientProtocolException(
							"Unexpected response status: " + status);
				}
				HttpEntity entity = response.getEntity();
				return entity != null ? EntityUtils.toString(entity) : null;
			}
		};

		String result;
		try {
			// Same status and body rules as the upload call in execute: non-2xx codes, an empty
			// body or an unsuccessful header all end in an exception.
			result = httpClient.execute(method, responseHandler);
			if (result == null) {
				throw new TcdUploadException("Empty Response Data Error");
			} else {
				ApiResponse apiResponse = new ObjectMapper().readValue(result, ApiResponse.class);
				if (!apiResponse.getHeader().isSuccessful()) {
					throw new TcdUploadException("Upload Fail Result Code: " + apiResponse.getHeader());
				}
				
				// This upload URL is where execute sends the multipart file request.
				return apiResponse.getBody().getUploadUrl();
			}
		} finally {
			httpClient.close();
		}
	}
}
