package com.cymevo.visitor.devtools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app from a plain main: the backend and S3 stand-ins, then the application and its
 * launcher (Login) under Robolectric, by running AppSession through JUnit. The JVM settings the
 * tests get from surefire are given defaults here.
 */
public class StartApp {
    public static void main(String[] args) {
        String dir = System.getProperty("standin.dir", "target/s3standin");
        setDefault("robolectric.usePreinstrumentedJars", "false");
        setDefault("standin.dir", dir);
        setDefault("jdk.net.hosts.file", dir + "/hosts");
        setDefault("javax.net.ssl.trustStore", dir + "/trust.p12");
        setDefault("javax.net.ssl.trustStorePassword", "changeit");
        setDefault("javax.net.ssl.trustStoreType", "PKCS12");
        Result r = new JUnitCore().run(AppSession.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println("StartApp: " + (r.wasSuccessful() ? "started" : "failed") + " in " + r.getRunTime() + " ms");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }
}
