package com.norbelia.android.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.service.mail.SendHelper;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

// The JDK's TLS: the mail server's own TLS setup names cipher suites that Conscrypt refuses.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ServicesMailTest {
    @Test
    public void mailReachesTheSmtpServerOfTheCode() throws Exception {
        // SendHelper's host resolves to this machine through the test hosts file (pom.xml). The
        // server speaks SMTP over TLS with a certificate for that host, which this test trusts.
        String keystore = "src/test/resources/smtp-tls.p12";
        System.setProperty("greenmail.tls.keystore.file", keystore);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        SSLContext systemTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        GreenMail greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        greenMail.setUser("me@norbelia.test", "me@norbelia.test", "secret");
        greenMail.start();
        // The server's mail session looks up no providers: those found through the class path
        // are loaded outside Robolectric's sandbox and don't match its jakarta.mail classes.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
        Session.getDefaultInstance(new Properties());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Logger.enableAll();
            ShadowLog.clear();
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            assertTrue(SendHelper.sendMail(activity, "me@norbelia.test", "secret", "you@norbelia.test", "Fault report", "Playback stops"));
            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            MimeMessage message = greenMail.getReceivedMessages()[0];
            assertEquals("Fault report", message.getSubject());
            assertEquals("Playback stops", GreenMailUtil.getBody(message).trim());
            // the server accepted the AUTH LOGIN password
            assertTrue(ShadowLog.getLogsForTag("tplayer").stream().anyMatch(log -> log.msg.contains("read: 235")));

            assertFalse(SendHelper.sendMail(activity, "", "secret", "you@norbelia.test", "t", "b"));
            assertFalse(SendHelper.sendMail(activity, "me@norbelia.test", "secret", null, "t", "b"));
            // the server refuses the login: nothing is sent and the send fails
            assertFalse(SendHelper.sendMail(activity, "me@norbelia.test", "wrong", "you@norbelia.test", "t", "b"));
            assertEquals(1, greenMail.getReceivedMessages().length);
        } finally {
            greenMail.stop();
            SSLContext.setDefault(systemTls);
        }
    }
}
