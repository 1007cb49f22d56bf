/*
 * Starts and stops the stand-ins for the backend server and S3 (stubs/server) in this JVM:
 * the backend on http://127.0.0.1:8089/ (the app's base_url) and S3 on https://127.0.0.1:443/.
 * Settings (system properties): standin.dir (default target/s3standin: hosts, key stores, objects),
 * standin.seed (default stubs/server/seed.json), standin.backend.port (8089), standin.s3.port (443).
 * The JVM needs -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 so that the
 * app's S3 client reaches the S3 stand-in; s3-setup.sh makes those files (start() runs it if needed).
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StandIns {
    public static final String BUCKET = "gatestandin";
    private static final String KEY = "standin.stopper";

    private StandIns() { }

    public static Path dir() {
        return Paths.get(System.getProperty("standin.dir", "target/s3standin")).toAbsolutePath();
    }

    /**
     * Starts both stand-ins with the seed data, unless they already run in this JVM. The running
     * pair is registered in the system properties, so a second class loader (another Robolectric
     * sandbox) finds it instead of starting another pair on the same ports.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperties().containsKey(KEY)) return;
        Path dir = dir();
        if (!Files.isRegularFile(dir.resolve("server.p12")) || !Files.isRegularFile(dir.resolve("hosts"))) {
            Process p = new ProcessBuilder("bash", "stubs/server/s3-setup.sh", dir.toString(), BUCKET).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("s3-setup.sh failed");
        }
        Path objects = dir.resolve("objects");
        Files.createDirectories(objects);
        S3 s3 = new S3(Integer.getInteger("standin.s3.port", 443), objects, dir.resolve("server.p12"), "changeit".toCharArray()).start();
        Backend backend;
        try {
            backend = new Backend(Integer.getInteger("standin.backend.port", 8089),
                    Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json")), objects, BUCKET).start();
        } catch (Exception e) {
            s3.stop();
            throw e;
        }
        Runnable stopper = () -> { backend.stop(); s3.stop(); };
        System.getProperties().put(KEY, stopper);
    }

    /** Stops both; the next start() begins again from the seed data (stored objects stay). */
    public static synchronized void stop() {
        Object stopper = System.getProperties().remove(KEY);
        if (stopper != null) ((Runnable) stopper).run();
    }

    /** Standalone: runs both until killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stand-ins] backend on http://127.0.0.1:" + Integer.getInteger("standin.backend.port", 8089)
                + "/, S3 on https://127.0.0.1:" + Integer.getInteger("standin.s3.port", 443) + "/, files under " + dir());
    }
}
