// Stand-in for the Google Drive v3 web service: a small HTTP server (JDK only) on the loopback
// address that keeps files in a folder and answers the Drive v3 calls BackupManager makes through the
// Drive client library (files.list, files.create with and without content, files.get with and
// without alt=media, files.delete). Point the client at it with the system property drive.rootUrl,
// e.g. -Ddrive.rootUrl=http://127.0.0.1:8080/ .
//
// Run alone: java com.solbenix.drivestub.DriveServer <port> <folder>
// In-process: int port = DriveServer.start(0, folder); ... DriveServer.stop();
//
// Each file is kept as <id>.properties (name, mimeType, parents, md5Checksum, createdTime) and
// <id>.bin (its content; folders have none).
package com.solbenix.drivestub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    public static final String APP_DATA_FOLDER = "appDataFolder";

    private static final Pattern FILES_PATH = Pattern.compile("(/upload)?/drive/v3/files/?");
    private static final Pattern FILE_PATH = Pattern.compile("/drive/v3/files/([^/]+)");
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes\\s+(?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    // What Drive returns for a file when the request names no fields.
    private static final Set<String> DEFAULT_FIELDS =
            new LinkedHashSet<>(Arrays.asList("kind", "id", "name", "mimeType"));

    private static DriveServer running;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Object lock = new Object();
    private final Map<String, Properties> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    // A resumable upload between its first request and its last chunk.
    private static final class Upload {
        Map<String, Object> metadata;
        String mimeType;
        String fields;
        long totalLength = -1;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private static final class HttpError extends Exception {
        final int code;
        final String reason;

        HttpError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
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
        File[] metaFiles = folder.listFiles((dir, name) -> name.endsWith(".properties"));
        if (metaFiles == null) {
            return;
        }

        List<Properties> loaded = new ArrayList<>();
        for (File metaFile : metaFiles) {
            Properties meta = new Properties();
            try (InputStream in = new FileInputStream(metaFile)) {
                meta.load(in);
            }
            loaded.add(meta);
        }

        loaded.sort((a, b) -> Long.compare(Long.parseLong(a.getProperty("order", "0")),
                Long.parseLong(b.getProperty("order", "0"))));
        for (Properties meta : loaded) {
            files.put(meta.getProperty("id"), meta);
        }
    }

    private File contentFile(String id) {
        return new File(folder, id + ".bin");
    }

    private Properties createFile(Map<String, Object> json, String uploadMimeType, byte[] content)
            throws IOException {
        Properties meta = new Properties();
        String id = "1" + UUID.randomUUID().toString().replace("-", "");
        meta.setProperty("id", id);
        meta.setProperty("order", Long.toString(System.nanoTime()));
        meta.setProperty("createdTime", rfc3339(new Date()));

        Object name = json.get("name");
        meta.setProperty("name", name instanceof String ? (String) name : "Untitled");

        Object mimeType = json.get("mimeType");
        if (!(mimeType instanceof String)) {
            mimeType = uploadMimeType != null ? uploadMimeType : "application/octet-stream";
        }
        meta.setProperty("mimeType", (String) mimeType);

        List<String> parents = new ArrayList<>();
        if (json.get("parents") instanceof List) {
            for (Object parent : (List<?>) json.get("parents")) {
                parents.add(String.valueOf(parent));
            }
        }
        meta.setProperty("parents", String.join(",", parents));

        synchronized (lock) {
            if (!FOLDER_MIME_TYPE.equals(mimeType)) {
                byte[] bytes = content == null ? new byte[0] : content;
                Files.write(contentFile(id).toPath(), bytes);
                meta.setProperty("md5Checksum", md5(bytes));
            }

            try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) {
                meta.store(out, null);
            }
            files.put(id, meta);
        }

        return meta;
    }

    private Properties getFile(String id) throws HttpError {
        synchronized (lock) {
            Properties meta = files.get(id);
            if (meta == null) {
                throw new HttpError(404, "notFound", "File not found: " + id + ".");
            }
            return meta;
        }
    }

    private void deleteFile(String id) throws HttpError {
        synchronized (lock) {
            getFile(id);
            files.remove(id);
            contentFile(id).delete();
            new File(folder, id + ".properties").delete();
        }
    }

    // "appDataFolder" for files under the app data folder, "drive" for the rest.
    private String spaceOf(Properties meta) {
        for (int depth = 0; meta != null && depth < 100; depth++) {
            String parents = meta.getProperty("parents", "");
            if (parents.isEmpty()) {
                return "drive";
            }

            String parent = parents.split(",")[0];
            if (APP_DATA_FOLDER.equals(parent)) {
                return APP_DATA_FOLDER;
            }
            meta = files.get(parent);
        }
        return "drive";
    }

    // end: storage

    // start: requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override.toUpperCase(Locale.ROOT);
            }

            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

            Matcher filesMatcher = FILES_PATH.matcher(path);
            Matcher fileMatcher = FILE_PATH.matcher(path);
            if (filesMatcher.matches() && filesMatcher.group(1) != null) {
                handleUpload(exchange, method, query);
            } else if (filesMatcher.matches() && method.equals("GET")) {
                handleList(exchange, query);
            } else if (filesMatcher.matches() && method.equals("POST")) {
                Map<String, Object> json = parseMetadata(readBody(exchange));
                sendJson(exchange, 200, fileJson(createFile(json, null, null), query.get("fields")));
            } else if (fileMatcher.matches()) {
                String id = URLDecoder.decode(fileMatcher.group(1), "UTF-8");
                if (method.equals("GET")) {
                    handleGet(exchange, id, query);
                } else if (method.equals("DELETE")) {
                    deleteFile(id);
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    throw new HttpError(405, "methodNotAllowed", "Method not allowed: " + method);
                }
            } else {
                throw new HttpError(404, "notFound", "Not found: " + path);
            }

        } catch (HttpError err) {
            sendError(exchange, err);
        } catch (IOException | RuntimeException err) {
            err.printStackTrace();
            sendError(exchange, new HttpError(500, "backendError", String.valueOf(err)));
        } finally {
            exchange.close();
        }
    }

    private void handleList(HttpExchange exchange, Map<String, String> query) throws IOException {
        Set<String> spaces = new LinkedHashSet<>();
        for (String space : query.getOrDefault("spaces", "drive").split(",")) {
            spaces.add(space.trim());
        }

        String fields = query.get("fields");
        String fileFields = null;
        if (fields != null) {
            Matcher nested = Pattern.compile("files\\(([^)]*)\\)").matcher(fields);
            if (nested.find()) {
                fileFields = nested.group(1);
            } else if (fields.trim().equals("*") || Arrays.asList(fields.split("\\s*,\\s*")).contains("files")) {
                fileFields = "*";
            }
        }

        StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"incompleteSearch\":false,\"files\":[");
        synchronized (lock) {
            boolean first = true;
            for (Properties meta : files.values()) {
                if (!spaces.contains(spaceOf(meta))) {
                    continue;
                }
                if (!first) {
                    json.append(',');
                }
                json.append(fileJson(meta, fileFields));
                first = false;
            }
        }
        json.append("]}");
        sendJson(exchange, 200, json.toString());
    }

    private void handleGet(HttpExchange exchange, String id, Map<String, String> query)
            throws IOException, HttpError {
        Properties meta = getFile(id);
        if (!"media".equals(query.get("alt"))) {
            sendJson(exchange, 200, fileJson(meta, query.get("fields")));
            return;
        }

        if (!meta.containsKey("md5Checksum")) {
            throw new HttpError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        }

        byte[] content = Files.readAllBytes(contentFile(id).toPath());
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", meta.getProperty("mimeType"));

        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher rangeMatcher = range == null ? null : RANGE.matcher(range.trim());
        if (rangeMatcher != null && rangeMatcher.matches() && content.length > 0) {
            long start = Long.parseLong(rangeMatcher.group(1));
            long end = rangeMatcher.group(2).isEmpty()
                    ? content.length - 1 : Math.min(Long.parseLong(rangeMatcher.group(2)), content.length - 1);
            if (start > end) {
                headers.set("Content-Range", "bytes */" + content.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }

            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
            sendBytes(exchange, 206, Arrays.copyOfRange(content, (int) start, (int) end + 1));
            return;
        }

        sendBytes(exchange, 200, content);
    }

    private void handleUpload(HttpExchange exchange, String method, Map<String, String> query)
            throws IOException, HttpError {
        String uploadType = query.getOrDefault("uploadType", "media");
        String fields = query.get("fields");
        Headers requestHeaders = exchange.getRequestHeaders();

        if (method.equals("PUT") && query.containsKey("upload_id")) {
            handleUploadChunk(exchange, query.get("upload_id"));

        } else if (method.equals("POST") && uploadType.equals("resumable")) {
            Upload upload = new Upload();
            upload.metadata = parseMetadata(readBody(exchange));
            upload.mimeType = requestHeaders.getFirst("X-Upload-Content-Type");
            upload.fields = fields;
            String length = requestHeaders.getFirst("X-Upload-Content-Length");
            if (length != null) {
                upload.totalLength = Long.parseLong(length.trim());
            }

            String uploadId = UUID.randomUUID().toString().replace("-", "");
            synchronized (lock) {
                uploads.put(uploadId, upload);
            }

            String host = requestHeaders.getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + server.getAddress().getPort();
            }
            exchange.getResponseHeaders().set("Location", "http://" + host
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);

        } else if (method.equals("POST") && uploadType.equals("multipart")) {
            String contentType = requestHeaders.getFirst("Content-Type");
            Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
            if (!boundaryMatcher.find()) {
                throw new HttpError(400, "badContent", "Multipart request without a boundary");
            }

            // ISO-8859-1 maps each byte to one char, so the media part keeps its bytes.
            String body = new String(readBody(exchange), StandardCharsets.ISO_8859_1);
            String[] parts = ("\r\n" + body).split(Pattern.quote("\r\n--" + boundaryMatcher.group(1)));
            List<String> partHeaders = new ArrayList<>();
            List<byte[]> partBodies = new ArrayList<>();
            for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
                int split = parts[i].indexOf("\r\n\r\n");
                if (split < 0) {
                    throw new HttpError(400, "badContent", "Malformed multipart body");
                }
                partHeaders.add(parts[i].substring(0, split));
                partBodies.add(parts[i].substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            if (partBodies.size() != 2) {
                throw new HttpError(400, "badContent", "A multipart upload needs a metadata part and a media part");
            }

            Matcher partType = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(partHeaders.get(1));
            Properties meta = createFile(parseMetadata(partBodies.get(0)),
                    partType.find() ? partType.group(1) : null, partBodies.get(1));
            sendJson(exchange, 200, fileJson(meta, fields));

        } else if (method.equals("POST") && uploadType.equals("media")) {
            Properties meta = createFile(new HashMap<>(), requestHeaders.getFirst("Content-Type"), readBody(exchange));
            sendJson(exchange, 200, fileJson(meta, fields));

        } else {
            throw new HttpError(400, "badRequest", "Unsupported upload: " + method + " uploadType=" + uploadType);
        }
    }

    private void handleUploadChunk(HttpExchange exchange, String uploadId) throws IOException, HttpError {
        Upload upload;
        synchronized (lock) {
            upload = uploads.get(uploadId);
        }
        if (upload == null) {
            throw new HttpError(404, "notFound", "No upload session " + uploadId);
        }

        byte[] body = readBody(exchange);
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        boolean complete;
        synchronized (upload) {
            if (contentRange == null) {
                // The whole content in one request.
                upload.received.write(body);
                upload.totalLength = upload.received.size();
            } else {
                Matcher rangeMatcher = CONTENT_RANGE.matcher(contentRange.trim());
                if (!rangeMatcher.matches()) {
                    throw new HttpError(400, "badContent", "Bad Content-Range: " + contentRange);
                }
                if (rangeMatcher.group(1) != null) {
                    long start = Long.parseLong(rangeMatcher.group(1));
                    if (start != upload.received.size()) {
                        throw new HttpError(400, "badContent", "Chunk starts at " + start
                                + " but " + upload.received.size() + " bytes were received");
                    }
                    upload.received.write(body);
                }
                if (!rangeMatcher.group(3).equals("*")) {
                    upload.totalLength = Long.parseLong(rangeMatcher.group(3));
                }
            }
            complete = upload.totalLength >= 0 && upload.received.size() >= upload.totalLength;
        }

        if (!complete) {
            if (upload.received.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            return;
        }

        synchronized (lock) {
            uploads.remove(uploadId);
        }
        Properties meta = createFile(upload.metadata, upload.mimeType, upload.received.toByteArray());
        sendJson(exchange, 200, fileJson(meta, upload.fields));
    }

    // end: requests

    // start: responses

    /**
     * @param fields the requested fields ("id, name"), "*" for all, or null for Drive's default
     */
    private String fileJson(Properties meta, String fields) {
        Set<String> wanted;
        if (fields == null) {
            wanted = DEFAULT_FIELDS;
        } else if (fields.trim().equals("*")) {
            wanted = null;
        } else {
            wanted = new LinkedHashSet<>();
            for (String field : fields.replaceAll("\\([^)]*\\)", "").split(",")) {
                wanted.add(field.trim());
            }
        }

        Map<String, Object> values = new LinkedHashMap<>();
        values.put("kind", "drive#file");
        values.put("id", meta.getProperty("id"));
        values.put("name", meta.getProperty("name"));
        values.put("mimeType", meta.getProperty("mimeType"));
        String parents = meta.getProperty("parents", "");
        values.put("parents", parents.isEmpty() ? new ArrayList<String>() : Arrays.asList(parents.split(",")));
        values.put("createdTime", meta.getProperty("createdTime"));
        values.put("modifiedTime", meta.getProperty("createdTime"));
        values.put("spaces", Arrays.asList(spaceOf(meta)));
        if (meta.containsKey("md5Checksum")) {
            // Drive sends the int64 size as a JSON string.
            values.put("size", Long.toString(contentFile(meta.getProperty("id")).length()));
            values.put("md5Checksum", meta.getProperty("md5Checksum"));
        }

        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (wanted != null && !wanted.contains(entry.getKey())) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(quote(entry.getKey())).append(':');
            if (entry.getValue() instanceof List) {
                json.append('[');
                List<?> list = (List<?>) entry.getValue();
                for (int i = 0; i < list.size(); i++) {
                    json.append(i > 0 ? "," : "").append(quote(String.valueOf(list.get(i))));
                }
                json.append(']');
            } else {
                json.append(quote(String.valueOf(entry.getValue())));
            }
        }
        return json.append('}').toString();
    }

    private static void sendError(HttpExchange exchange, HttpError err) throws IOException {
        String message = quote(err.getMessage());
        sendJson(exchange, err.code, "{\"error\":{\"code\":" + err.code + ",\"message\":" + message
                + ",\"errors\":[{\"domain\":\"global\",\"reason\":" + quote(err.reason)
                + ",\"message\":" + message + "}]}}");
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        sendBytes(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // end: responses

    // start: helpers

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

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseMetadata(byte[] body) throws HttpError {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new HashMap<>();
        }
        Object json = new JsonReader(text).readValue();
        if (!(json instanceof Map)) {
            throw new HttpError(400, "parseError", "The metadata is not a JSON object");
        }
        return (Map<String, Object>) json;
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

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    // A small JSON reader: objects become maps, arrays lists, numbers doubles.
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object readValue() throws HttpError {
            skipSpace();
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = readString();
                    skipSpace();
                    expect(':');
                    map.put(key, readValue());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(readValue());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return readString();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.parseDouble(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String readString() throws HttpError {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\' && pos < text.length()) {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            if (pos + 4 > text.length()) {
                                throw error();
                            }
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            throw error();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws HttpError {
            if (!peek(c)) {
                throw error();
            }
        }

        private HttpError error() {
            return new HttpError(400, "parseError", "Bad JSON at " + pos);
        }
    }

    // end: helpers
}
