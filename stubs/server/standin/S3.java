/*
 * Stand-in for Amazon S3, which can't be had here (stubs/server). The app's AWS SDK client is
 * unchanged: it talks HTTPS to BUCKET.s3.amazonaws.com:443 (and BUCKET.s3-us-west-1.amazonaws.com
 * for its region probe); the JVM resolves those names to 127.0.0.1 through -Djdk.net.hosts.file and
 * trusts this server's certificate through -Djavax.net.ssl.trustStore (both made by s3-setup.sh).
 * Objects are stored as files under OBJECTS/BUCKET/KEY. Signatures are not checked.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Serves S3-style object requests over HTTPS on 127.0.0.1. The handler takes the bucket from the
 * Host name or from the first path segment, maps the decoded key to a file under objects, and
 * answers PUT, GET, HEAD and DELETE from that file, with S3-shaped XML errors.
 */
public final class S3 {
    private final HttpsServer server;
    private final Path objects;

    /**
     * @param port     443 for the unchanged SDK
     * @param objects  folder holding BUCKET/KEY files
     * @param keyStore PKCS12 key store with the server certificate (s3-setup.sh makes server.p12)
     * @param password its password
     */
    public S3(int port, Path objects, Path keyStore, char[] password) throws Exception {
        this.objects = objects.toAbsolutePath().normalize();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Loads the JDK's TLS classes now: Robolectric later puts Conscrypt first among the
        // security providers, and the JDK's TLS classes fail to initialise after that.
        tls.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public S3 start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Headers rq = ex.getRequestHeaders();
            String method = ex.getRequestMethod();
            byte[] raw = ex.getRequestBody().readAllBytes();
            // Virtual-host style BUCKET.s3[-region].amazonaws.com/KEY, else path style /BUCKET/KEY.
            String host = String.valueOf(rq.getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath().substring(1);
            int dot = host.indexOf(".s3");
            String bucket;
            if (dot > 0) {
                bucket = host.substring(0, dot);
            } else {
                int slash = path.indexOf('/');
                bucket = slash < 0 ? path : path.substring(0, slash);
                path = slash < 0 ? "" : path.substring(slash + 1);
            }
            String key = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            Path f = objects.resolve(bucket).resolve(key).normalize();
            if (bucket.isEmpty() || !f.startsWith(objects.resolve(bucket))) {
                error(ex, 400, "InvalidRequest", key);
            } else if (key.isEmpty()) {
                ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
                // For a bucket-level request, only HEAD and PUT succeed and the rest get 501,
                // unlike S3, which lists objects on GET; the region header is always us-east-1.
                ex.sendResponseHeaders(method.equals("HEAD") || method.equals("PUT") ? 200 : 501, -1);
            } else if (method.equals("PUT")) {
                String sha = rq.getFirst("x-amz-content-sha256");
                // The aws-chunked framing is stripped, but chunk signatures are ignored, whereas
                // S3 rejects a body whose signatures do not match.
                byte[] body = sha != null && sha.startsWith("STREAMING-") ? unchunk(raw) : raw;
                byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
                String given = rq.getFirst("Content-MD5");
                if (given != null && !given.trim().equals(Base64.getEncoder().encodeToString(md5))) {
                    error(ex, 400, "BadDigest", key);
                } else {
                    Files.createDirectories(f.getParent());
                    Path tmp = f.resolveSibling(f.getFileName() + ".part");
                    Files.write(tmp, body);
                    Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
                    ex.getResponseHeaders().set("ETag", "\"" + hex(md5) + "\"");
                    ex.sendResponseHeaders(200, -1);
                }
            } else if (method.equals("GET") || method.equals("HEAD")) {
                if (!Files.isRegularFile(f)) {
                    error(ex, 404, "NoSuchKey", key);
                } else {
                    // A Range header is ignored and the whole object is always sent with 200,
                    // where S3 answers with 206 and only the requested bytes.
                    byte[] body = Files.readAllBytes(f);
                    // The Content-Type sent at PUT is not kept; it is guessed from the file,
                    // whereas S3 returns the stored value.
                    String type = Files.probeContentType(f);
                    ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                    ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
                    if (method.equals("HEAD")) {
                        ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                        ex.sendResponseHeaders(200, -1);
                    } else {
                        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
                    }
                }
            } else if (method.equals("DELETE")) {
                Files.deleteIfExists(f);
                ex.sendResponseHeaders(204, -1);
            } else {
                error(ex, 405, "MethodNotAllowed", key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "InternalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Strips aws-chunked framing: "HEXLEN;chunk-signature=...\r\n" DATA "\r\n", up to a 0-length chunk. */
    static byte[] unchunk(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p < raw.length) {
            int eol = p;
            while (raw[eol] != '\r') eol++;
            String head = new String(raw, p, eol - p, StandardCharsets.US_ASCII);
            int len = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (len == 0) break;
            out.write(raw, eol + 2, len);
            p = eol + 2 + len + 2;
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int status, String code, String key) throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message><Key>" + key.replace("&", "&amp;").replace("<", "&lt;") + "</Key><RequestId>standin</RequestId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Standalone: java standin.S3 [PORT [OBJECTS_DIR [KEYSTORE [PASSWORD]]]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path objects = Paths.get(args.length > 1 ? args[1] : "target/s3standin/objects");
        Path keyStore = Paths.get(args.length > 2 ? args[2] : "target/s3standin/server.p12");
        new S3(port, objects.toAbsolutePath(), keyStore, (args.length > 3 ? args[3] : "changeit").toCharArray()).start();
        System.out.println("[s3-stand-in] listening on https://127.0.0.1:" + port + "/, storing under " + objects);
    }
}
