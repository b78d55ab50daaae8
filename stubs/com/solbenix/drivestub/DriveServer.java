// Stand-in for the Google Drive v3 web service: a small HTTP server on the loopback address that keeps
// files in a folder and answers only the requests the Drive client library sends for BackupManager's
// calls: files.list in appDataFolder (pages of pageSize files, 100 unless asked, as Drive does, with the
// fields asked for), files.create without content and with content (the client's default resumable
// upload), files.get with alt=media (by the byte range its media downloader asks for) and files.delete.
// JSON is read and written with Gson. Point the client at it with the system property drive.rootUrl,
// e.g. -Ddrive.rootUrl=http://127.0.0.1:8080/ .
//
// Run alone: java com.solbenix.drivestub.DriveServer <port> <folder>  (with Gson on the class path)
// In-process: int port = DriveServer.start(0, folder); ... DriveServer.stop();
//
// Each file is kept as <id>.json (its metadata) and <id>.bin (its content).
package com.solbenix.drivestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    public static final String APP_DATA_FOLDER = "appDataFolder";

    private static final Pattern FILE_PATH = Pattern.compile("/drive/v3/files/([^/]+)");
    // The chunk's Content-Range of a resumable upload ("bytes 0-99/100", or "bytes */0" when empty).
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(?:\\d+-\\d+|\\*)/(\\d+)");
    // The media downloader's Range ("bytes=0-33554431").
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
    // What Drive returns for a file when the request names no fields.
    private static final String DEFAULT_FIELDS = "kind,id,name,mimeType";
    private static final Gson GSON = new Gson();

    private static DriveServer running;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    // Guarded by this.
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    // A resumable upload between its first request and its last chunk.
    private static final class Upload {
        JsonObject metadata;
        String mimeType;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private DriveServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        load();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "drive-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1 (a running one is stopped first).
     *
     * @param port the port, or 0 for any free port
     * @param folder where the files are kept
     * @return the bound port
     */
    public static synchronized int start(int port, File folder) throws IOException {
        stop();
        running = new DriveServer(port, folder);
        return running.server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: DriveServer <port> <folder>");
            System.exit(2);
        }

        int port = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Drive stand-in on http://127.0.0.1:" + port + "/ keeping files in " + args[1]);
    }

    // start: storage

    private void load() throws IOException {
        File[] metaFiles = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (metaFiles == null) {
            return;
        }

        List<JsonObject> loaded = new ArrayList<>();
        for (File metaFile : metaFiles) {
            loaded.add(JsonParser.parseString(Files.readString(metaFile.toPath())).getAsJsonObject());
        }
        loaded.sort(Comparator.comparing(meta -> Instant.parse(meta.get("createdTime").getAsString())));
        for (JsonObject meta : loaded) {
            files.put(meta.get("id").getAsString(), meta);
        }
    }

    private File contentFile(String id) {
        return new File(folder, id + ".bin");
    }

    /** Keeps a new file in appDataFolder: the metadata the client sent (its name) and the content. */
    private synchronized JsonObject createFile(JsonObject meta, String uploadMimeType, byte[] content)
            throws IOException {
        String id = "1" + UUID.randomUUID().toString().replace("-", "");
        meta.addProperty("kind", "drive#file");
        meta.addProperty("id", id);
        if (!meta.has("name")) {
            meta.addProperty("name", "Untitled");
        }
        if (!meta.has("mimeType")) {
            meta.addProperty("mimeType", uploadMimeType != null ? uploadMimeType : "application/octet-stream");
        }
        meta.addProperty("createdTime", Instant.now().toString());
        // Drive sends the int64 size as a JSON string.
        meta.addProperty("size", Integer.toString(content.length));
        meta.addProperty("md5Checksum", md5(content));

        Files.write(contentFile(id).toPath(), content);
        Files.writeString(new File(folder, id + ".json").toPath(), GSON.toJson(meta));
        files.put(id, meta);
        return meta;
    }

    private synchronized JsonObject getFile(String id) throws HttpError {
        JsonObject meta = files.get(id);
        if (meta == null) {
            throw new HttpError(404, "File not found: " + id + ".");
        }
        return meta;
    }

    private synchronized void deleteFile(String id) throws HttpError {
        getFile(id);
        files.remove(id);
        contentFile(id).delete();
        new File(folder, id + ".json").delete();
    }

    // end: storage

    // start: requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Matcher fileMatcher = FILE_PATH.matcher(path);

            if (path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                handleUpload(exchange, method, query);
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                handleList(exchange, query);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JsonObject meta = createFile(parseMetadata(readBody(exchange)), null, new byte[0]);
                sendJson(exchange, 200, fileJson(meta, query.get("fields")));
            } else if (fileMatcher.matches() && method.equals("GET") && "media".equals(query.get("alt"))) {
                handleDownload(exchange, URLDecoder.decode(fileMatcher.group(1), "UTF-8"));
            } else if (fileMatcher.matches() && method.equals("DELETE")) {
                deleteFile(URLDecoder.decode(fileMatcher.group(1), "UTF-8"));
                exchange.sendResponseHeaders(204, -1);
            } else {
                throw new HttpError(400, "Unsupported request: " + method + " " + exchange.getRequestURI());
            }

        } catch (HttpError err) {
            sendError(exchange, err);
        } catch (IOException | RuntimeException err) {
            err.printStackTrace();
            sendError(exchange, new HttpError(500, String.valueOf(err)));
        } finally {
            exchange.close();
        }
    }

    /** One page of pageSize files (100 unless asked); while more follow, nextPageToken is where the next starts. */
    private void handleList(HttpExchange exchange, Map<String, String> query) throws IOException, HttpError {
        if (!APP_DATA_FOLDER.equals(query.get("spaces"))) {
            throw new HttpError(400, "Only the appDataFolder space is kept");
        }

        String fields = query.get("fields");
        Matcher nested = Pattern.compile("files\\(([^)]*)\\)").matcher(String.valueOf(fields));
        String fileFields = fields == null ? null : nested.find() ? nested.group(1) : "";
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = start + Integer.parseInt(query.getOrDefault("pageSize", "100"));
        JsonArray list = new JsonArray();
        JsonObject json = new JsonObject();
        synchronized (this) {
            List<JsonObject> all = new ArrayList<>(files.values());
            for (JsonObject meta : all.subList(Math.min(start, all.size()), Math.min(end, all.size()))) {
                list.add(fileJson(meta, fileFields));
            }
            if (end < all.size()) {
                json.addProperty("nextPageToken", Integer.toString(end));
            }
        }

        json.addProperty("kind", "drive#fileList");
        json.add("files", list);
        sendJson(exchange, 200, json);
    }

    private void handleDownload(HttpExchange exchange, String id) throws IOException, HttpError {
        getFile(id);
        byte[] content = Files.readAllBytes(contentFile(id).toPath());
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches() && content.length > 0) {
            int start = Integer.parseInt(range.group(1));
            int end = (int) Math.min(Long.parseLong(range.group(2)), content.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
            sendBytes(exchange, 206, Arrays.copyOfRange(content, start, end + 1));
        } else {
            sendBytes(exchange, 200, content);
        }
    }

    // The first POST holds the metadata and is answered with the session's address; the client then
    // PUTs the content there, in chunks that each name the total length.
    private void handleUpload(HttpExchange exchange, String method, Map<String, String> query)
            throws IOException, HttpError {
        String uploadId = query.get("upload_id");
        if (method.equals("POST") && uploadId == null) {
            Upload upload = new Upload();
            upload.metadata = parseMetadata(readBody(exchange));
            upload.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            uploadId = UUID.randomUUID().toString().replace("-", "");
            synchronized (this) {
                uploads.put(uploadId, upload);
            }

            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI() + "&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
            return;
        }

        Upload upload;
        synchronized (this) {
            upload = uploads.get(uploadId);
        }
        Matcher range = CONTENT_RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (!method.equals("PUT") || upload == null || !range.matches()) {
            throw new HttpError(404, "No upload session " + uploadId);
        }

        upload.received.write(readBody(exchange));
        if (upload.received.size() < Long.parseLong(range.group(1))) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            return;
        }

        synchronized (this) {
            uploads.remove(uploadId);
        }
        JsonObject meta = createFile(upload.metadata, upload.mimeType, upload.received.toByteArray());
        sendJson(exchange, 200, fileJson(meta, query.get("fields")));
    }

    // end: requests

    // start: responses

    /**
     * @param fields the requested fields ("id, name"), or null for Drive's default
     */
    private static JsonObject fileJson(JsonObject meta, String fields) {
        JsonObject json = new JsonObject();
        for (String field : (fields == null ? DEFAULT_FIELDS : fields).split(",")) {
            if (meta.has(field.trim())) {
                json.add(field.trim(), meta.get(field.trim()));
            }
        }
        return json;
    }

    private static void sendError(HttpExchange exchange, HttpError err) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", err.code);
        error.addProperty("message", err.getMessage());
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, err.code, json);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        sendBytes(exchange, code, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // end: responses

    // start: helpers

    // The client gzips the JSON bodies it sends.
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }

    private static JsonObject parseMetadata(byte[] body) throws HttpError {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "The metadata is not a JSON object");
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // end: helpers
}
