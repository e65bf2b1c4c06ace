// Part of the stand-in for the app's servers (stubs/server): an S3-compatible object store, path-style, objects on disk.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** PUT (plain or aws-chunked), GET (with Range), HEAD and DELETE of /bucket/key; buckets exist implicitly. Signatures are not checked. */
final class S3Store implements HttpHandler {

    private static final class Meta {
        String etag;
        String contentType;
        long lastModified;
        final Map<String, String> userMeta = new HashMap<String, String>();
    }

    private final File dir;
    private final Map<String, Meta> metas = new HashMap<String, Meta>();

    S3Store(File dir) {
        this.dir = dir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // getPath drops the query string, so S3 subresource requests such as ?acl or ?uploads
            // are handled here as plain object requests, where S3 would treat them separately.
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            if (slash < 0 || slash == path.length() - 1) {
                // Bucket-level requests: buckets exist implicitly.
                boolean ok = ex.getRequestMethod().equals("PUT") || ex.getRequestMethod().equals("HEAD");
                if (ok) {
                    ex.sendResponseHeaders(200, -1);
                } else {
                    // A GET on a bucket, which lists its objects in S3, gets 501 here.
                    error(ex, 501, "NotImplemented", "Only object requests are served.", path, null);
                }
                return;
            }
            String bucket = path.substring(1, slash);
            String key = path.substring(slash + 1);
            String method = ex.getRequestMethod();
            if (method.equals("PUT")) {
                put(ex, bucket, key);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                get(ex, bucket, key, method.equals("HEAD"));
            } else if (method.equals("DELETE")) {
                synchronized (this) {
                    file(bucket, key).delete();
                    metas.remove(bucket + "/" + key);
                }
                ex.sendResponseHeaders(204, -1);
            } else {
                // POST, which S3 uses for multipart uploads and multi-object delete, is answered
                // with 501.
                error(ex, 501, "NotImplemented", method + " is not served.", key, bucket);
            }
        } finally {
            ex.close();
        }
    }

    private File file(String bucket, String key) throws IOException {
        return new File(new File(dir, URLEncoder.encode(bucket, "UTF-8")), URLEncoder.encode(key, "UTF-8"));
    }

    /**
     * x-amz-copy-source is not looked at, so a copy request stores its own body rather than
     * copying the source object as S3 does.
     */
    private void put(HttpExchange ex, String bucket, String key) throws IOException {
        Headers h = ex.getRequestHeaders();
        String encoding = h.getFirst("Content-Encoding");
        String sha = h.getFirst("x-amz-content-sha256");
        boolean chunked = (encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"));
        InputStream in = ex.getRequestBody();
        byte[] data = chunked ? decodeChunks(in) : readAll(in);
        Meta meta = new Meta();
        meta.etag = md5Hex(data);
        meta.contentType = h.getFirst("Content-Type") == null ? "binary/octet-stream" : h.getFirst("Content-Type");
        meta.lastModified = System.currentTimeMillis();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            if (e.getKey().toLowerCase().startsWith("x-amz-meta-")) {
                meta.userMeta.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
        }
        synchronized (this) {
            File f = file(bucket, key);
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            metas.put(bucket + "/" + key, meta);
        }
        ex.getResponseHeaders().set("ETag", "\"" + meta.etag + "\"");
        ex.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(200, -1);
    }

    private void get(HttpExchange ex, String bucket, String key, boolean head) throws IOException {
        File f;
        Meta meta;
        synchronized (this) {
            f = file(bucket, key);
            meta = metas.get(bucket + "/" + key);
        }
        if (meta == null || !f.isFile()) {
            if (head) {
                ex.sendResponseHeaders(404, -1);
            } else {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.", key, bucket);
            }
            return;
        }
        long length = f.length();
        long start = 0;
        long end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        // A range that starts past the last byte is clamped to that byte instead of getting S3's
        // 416 InvalidRange. Conditional headers such as If-None-Match or If-Modified-Since are not
        // checked here, unlike S3.
        boolean partial = range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-") && length > 0;
        if (partial) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(r[1]));
            } else {
                start = Math.min(Long.parseLong(r[0]), end);
                end = r[1].isEmpty() ? end : Math.min(end, Long.parseLong(r[1]));
            }
        }
        Headers out = ex.getResponseHeaders();
        out.set("Content-Type", meta.contentType);
        out.set("ETag", "\"" + meta.etag + "\"");
        out.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(meta.lastModified).atZone(ZoneOffset.UTC)));
        out.set("Accept-Ranges", "bytes");
        for (Map.Entry<String, String> e : meta.userMeta.entrySet()) {
            out.set(e.getKey(), e.getValue());
        }
        if (partial) {
            out.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        if (head) {
            out.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(start);
            byte[] buf = new byte[8192];
            OutputStream body = ex.getResponseBody();
            while (count > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                body.write(buf, 0, n);
                count -= n;
            }
        } finally {
            raf.close();
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message, String key, String bucket) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>").append(code)
                .append("</Code><Message>").append(Xml.escape(message)).append("</Message>");
        if (key != null) {
            sb.append("<Key>").append(Xml.escape(key)).append("</Key>");
        }
        if (bucket != null) {
            sb.append("<BucketName>").append(Xml.escape(bucket)).append("</BucketName>");
        }
        sb.append("<RequestId>").append(UUID.randomUUID()).append("</RequestId></Error>");
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n" ..., ending with a zero-size chunk. */
    private static byte[] decodeChunks(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                continue;
            }
            int semi = line.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            if (size == 0) {
                break;
            }
            byte[] chunk = new byte[size];
            int read = 0;
            while (read < size) {
                int n = in.read(chunk, read, size - read);
                if (n < 0) {
                    throw new IOException("aws-chunked body ended early");
                }
                read += n;
            }
            out.write(chunk);
        }
        readAll(in);
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return dir.getPath();
    }

    /** Removes the objects directory (at stop). */
    void clear() {
        delete(dir);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
