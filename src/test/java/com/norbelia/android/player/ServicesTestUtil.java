/*
 * Runs a local SMTPS server for the services tests and lets them wait, within a wall-clock limit,
 * for conditions that background threads make true while the main looper's queued work keeps
 * running. startMailServer swaps the JVM's default TLS context for one that trusts the server's
 * own certificate and keeps the old context in systemTls. stopMailServer stops the server and
 * restores that context, so calls must come in start-then-stop pairs.
 */
package com.norbelia.android.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Waiting for work of the background threads, and the mail server, for the services tests. */
public final class ServicesTestUtil {
    /**
     * Holds the default TLS context that was in force before startMailServer. A second start
     * before a stop would save the test context here, and the system context would never come
     * back.
     */
    private static SSLContext systemTls;

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition ten seconds of real time. The looper's clock is not advanced; only
        // work that is already due gets run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Runs the main-thread posts made by the background work, which may be what makes the
            // condition true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The mail code's SMTP host resolves to this machine through the test hosts file (pom.xml).
     * The server speaks SMTP over TLS on 465 with a certificate for that host, which this JVM then
     * trusts until stopMailServer. Tests using it run with Conscrypt off: the server's TLS setup
     * names cipher suites that Conscrypt refuses.
     */
    public static GreenMail startMailServer() throws Exception {
        String keystore = "src/test/resources/smtp-tls.p12";
        // The same PKCS12 file serves twice: as the server's key store through this property, and
        // as the client's trust store below. The property has to be set before the server is
        // built.
        System.setProperty("greenmail.tls.keystore.file", keystore);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // There are no key managers because the client only has to trust the server, not present a
        // certificate of its own.
        tls.init(null, trust.getTrustManagers(), null);
        systemTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        // The server binds the fixed SMTPS port on the loopback address only.
        GreenMail greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        greenMail.start();
        // The server's mail session looks up no providers: those found through the class path
        // are loaded outside Robolectric's sandbox and don't match its jakarta.mail classes.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
        Session.getDefaultInstance(new Properties());
        Thread.currentThread().setContextClassLoader(loader);
        return greenMail;
    }

    public static void stopMailServer(GreenMail greenMail) {
        greenMail.stop();
        SSLContext.setDefault(systemTls);
    }
}
