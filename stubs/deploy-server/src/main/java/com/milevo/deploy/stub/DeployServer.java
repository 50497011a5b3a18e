package com.milevo.deploy.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the deploy service (stubs/deploy-server), which can't be had here. It knows only the
 * app keys it is started with, stores the files it is sent under {@code <storage>/<appKey>/<artifactId>/}
 * and answers as the service does:
 * <ul>
 * <li>{@code POST /api/binary/upload/artifact/{artifactId}}, the Ant task's upload:
 * {@code {"success":..,"result":".."}}.</li>
 * <li>{@code POST /api/v2.0/projects/{appkey}/artifacts/{artifactId}/binary-group/{binaryGroupKey}/token}: records the
 * form under a new binaryKey, {@code {"header":{..},"body":{"binaryKey":..,"uploadUrl":".."}}}.</li>
 * <li>{@code POST /upload/{binaryKey}}, that upload URL: {@code file} (and {@code metaFile}) checked against the token,
 * {@code {"header":{..}}}.</li>
 * </ul>
 * An unknown app key or token, a missing part or a file that differs from its token gets an unsuccessful
 * answer whose code says why. Each request prints one line with its fields.
 * Start: {@code java -jar deploy-server-jar-with-dependencies.jar <port> <storage dir> <app key>...}
 */
public class DeployServer implements HttpHandler {

    private static final String SUCCESS = "SUCCESS";
    private static final Pattern ARTIFACT_UPLOAD = Pattern.compile("/api/binary/upload/artifact/([^/]+)");
    private static final Pattern TOKEN = Pattern.compile("/api/v2\\.0/projects/([^/]+)/artifacts/([^/]+)/binary-group/([^/]+)/token");
    private static final Pattern BINARY_UPLOAD = Pattern.compile("/upload/(\\d+)");

    private final HttpServer server;
    private final File storage;
    private final Set<String> appKeys;
    private final Map<Long, Map<String, String>> tokens = new ConcurrentHashMap<Long, Map<String, String>>();
    private final AtomicLong lastBinaryKey = new AtomicLong();

    public DeployServer(int port, File storage, String... appKeys) throws IOException {
        this.storage = storage;
        this.appKeys = new HashSet<String>(Arrays.asList(appKeys));
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new DeployServer(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Deploy stand-in on port " + args[0] + ", storing under " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher artifactUpload = ARTIFACT_UPLOAD.matcher(path);
        Matcher token = TOKEN.matcher(path);
        Matcher binaryUpload = BINARY_UPLOAD.matcher(path);
        if (!"POST".equals(exchange.getRequestMethod())
                || !(artifactUpload.matches() || token.matches() || binaryUpload.matches())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        Map<String, String> fields = new LinkedHashMap<String, String>();
        Map<String, UploadedFile> files = new LinkedHashMap<String, UploadedFile>();
        Map<String, Object> body = null;
        String code = SUCCESS;
        try {
            FileItemIterator parts = new FileUpload().getItemIterator(new ExchangeContext(exchange));
            while (parts.hasNext()) {
                FileItemStream part = parts.next();
                if (part.isFormField()) {
                    fields.put(part.getFieldName(), Streams.asString(part.openStream(), "UTF-8"));
                } else {
                    files.put(part.getFieldName(), new UploadedFile(new File(part.getName()).getName(), readAll(part.openStream())));
                }
            }
            if (artifactUpload.matches()) {
                uploadArtifact(artifactUpload.group(1), fields, files);
            } else if (token.matches()) {
                body = issueToken(token.group(1), token.group(2), fields, "http://" + exchange.getRequestHeaders().getFirst("Host"));
            } else {
                uploadBinary(Long.parseLong(binaryUpload.group(1)), files);
            }
        } catch (Refusal e) {
            code = e.getMessage();
        } catch (IOException | FileUploadException e) {
            code = "INVALID_FORM";
        }

        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (artifactUpload.matches()) {
            answer.put("success", SUCCESS.equals(code));
            answer.put("result", code);
        } else {
            Map<String, Object> header = new LinkedHashMap<String, Object>();
            header.put("isSuccessful", SUCCESS.equals(code));
            header.put("serverTime", System.currentTimeMillis());
            header.put("resultCode", code);
            header.put("resultMessage", SUCCESS.equals(code) ? "ok" : "refused: " + code);
            answer.put("header", header);
            if (body != null) {
                answer.put("body", body);
            }
        }
        System.out.println("POST " + path + " " + fields + " files=" + describe(files) + " -> " + code);

        byte[] json = new ObjectMapper().writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        OutputStream out = exchange.getResponseBody();
        out.write(json);
        out.close();
    }

    /**
     * The Ant task's form: appKey, applicationType, version, description, binaryFile, and for a
     * client osType, with metaFile for iOS.
     */
    private void uploadArtifact(String artifactId, Map<String, String> fields, Map<String, UploadedFile> files) throws Refusal {
        String appKey = checkAppKey(fields.get("appKey"));
        require(fields, "applicationType");
        UploadedFile binaryFile = require(files, "binaryFile");
        UploadedFile metaFile = null;
        if ("client".equals(fields.get("applicationType"))) {
            if ("iOS".equals(require(fields, "osType"))) {
                metaFile = require(files, "metaFile");
            }
        }
        store(appKey, artifactId, binaryFile);
        if (metaFile != null) {
            store(appKey, artifactId, metaFile);
        }
    }

    /**
     * Records what the plug-in says of the file it will send, and answers the URL to send it to.
     */
    private Map<String, Object> issueToken(String appKey, String artifactId, Map<String, String> fields, String hostAddress) throws Refusal {
        checkAppKey(appKey);
        require(fields, "fileName");
        require(fields, "fileSize");
        if ("client".equals(require(fields, "applicationType"))) {
            require(fields, "os");
        }
        fields.put("appKey", appKey);
        fields.put("artifactId", artifactId);
        long binaryKey = lastBinaryKey.incrementAndGet();
        tokens.put(binaryKey, fields);

        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("binaryKey", binaryKey);
        body.put("uploadUrl", hostAddress + "/upload/" + binaryKey);
        return body;
    }

    private void uploadBinary(long binaryKey, Map<String, UploadedFile> files) throws Refusal {
        Map<String, String> token = tokens.remove(binaryKey);
        if (token == null) {
            throw new Refusal("UNKNOWN_TOKEN");
        }
        UploadedFile file = require(files, "file");
        if (!file.name.equals(token.get("fileName"))) {
            throw new Refusal("FILE_NAME_DIFFERS");
        }
        if (!Integer.toString(file.content.length).equals(token.get("fileSize"))) {
            throw new Refusal("FILE_SIZE_DIFFERS");
        }
        UploadedFile metaFile = null;
        if (token.containsKey("metaFileName")) {
            metaFile = require(files, "metaFile");
            if (!metaFile.name.equals(token.get("metaFileName"))) {
                throw new Refusal("META_FILE_NAME_DIFFERS");
            }
        }
        store(token.get("appKey"), token.get("artifactId"), file);
        if (metaFile != null) {
            store(token.get("appKey"), token.get("artifactId"), metaFile);
        }
    }

    private String checkAppKey(String appKey) throws Refusal {
        if (!appKeys.contains(appKey)) {
            throw new Refusal("INVALID_APP_KEY");
        }
        return appKey;
    }

    private static <V> V require(Map<String, V> form, String name) throws Refusal {
        V value = form.get(name);
        if (value == null) {
            throw new Refusal("MISSING_" + name);
        }
        return value;
    }

    private void store(String appKey, String artifactId, UploadedFile file) throws Refusal {
        File dir = new File(storage, appKey + File.separator + artifactId);
        dir.mkdirs();
        try {
            Files.write(new File(dir, file.name).toPath(), file.content);
        } catch (IOException e) {
            throw new Refusal("STORAGE_FAILED");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Streams.copy(in, out, true);
        return out.toByteArray();
    }

    private static String describe(Map<String, UploadedFile> files) {
        Map<String, String> described = new LinkedHashMap<String, String>();
        for (Map.Entry<String, UploadedFile> file : files.entrySet()) {
            described.put(file.getKey(), file.getValue().name + " (" + file.getValue().content.length + " bytes)");
        }
        return described.toString();
    }

    /**
     * A file part of a form, with the name of the file that was sent.
     */
    private static final class UploadedFile {

        final String name;
        final byte[] content;

        UploadedFile(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }
    }

    /**
     * A refused request; its message is the answer's result code.
     */
    private static final class Refusal extends Exception {

        private static final long serialVersionUID = 1L;

        Refusal(String code) {
            super(code);
        }
    }

    /**
     * The request as commons-fileupload reads a multipart form.
     */
    private static final class ExchangeContext implements RequestContext {

        private final HttpExchange exchange;

        ExchangeContext(HttpExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public String getCharacterEncoding() {
            return "UTF-8";
        }

        @Override
        public String getContentType() {
            return exchange.getRequestHeaders().getFirst("Content-Type");
        }

        @Override
        @Deprecated
        public int getContentLength() {
            return -1;
        }

        @Override
        public InputStream getInputStream() {
            return exchange.getRequestBody();
        }
    }
}
