/*
 * Sends mail through SendHelper to a local GreenMail SMTP server and checks what arrives. A good
 * send delivers its subject and body, and a successful AUTH LOGIN shows in the log. An empty
 * sender, a null recipient or a wrong password each make the send return false and deliver
 * nothing.
 */
package com.norbelia.android.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.norbelia.android.player.ServicesTestUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.service.mail.SendHelper;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ServicesMailTest {
    @Test
    public void mailReachesTheSmtpServerOfTheCode() throws Exception {
        GreenMail greenMail = ServicesTestUtil.startMailServer();
        // Registers the account the send logs in with; the address serves as both email and login
        // name.
        greenMail.setUser("me@norbelia.test", "me@norbelia.test", "secret");
        try {
            // Logging is enabled and the shadow log cleared, so the SMTP exchange can be searched
            // below under the tag tplayer.
            Logger.enableAll();
            ShadowLog.clear();
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            assertTrue(SendHelper.sendMail(activity, "me@norbelia.test", "secret", "you@norbelia.test", "Fault report", "Playback stops"));
            // Delivery is asynchronous, so the test waits up to 5000 ms for one message.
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
            // Only the first send reached the server; the three failed sends added nothing.
            assertEquals(1, greenMail.getReceivedMessages().length);
        } finally {
            ServicesTestUtil.stopMailServer(greenMail);
        }
    }
}
