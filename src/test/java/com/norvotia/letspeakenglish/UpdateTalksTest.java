/*
 * Tests the talk update end to end against a local Python HTTP service started on a free port,
 * with the talks.url system property pointing the app's request at it. Each test taps Update
 * through update(), then checks the toast and the talk database. update() polls until the label is
 * enabled again, idling the main looper between sleeps so the response can be delivered.
 * stopService clears the property and kills the process after every test.
 */
package com.norvotia.letspeakenglish;

import android.widget.TextView;

import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UpdateTalksTest extends AppTest {
    private Process service;

    @After
    public void stopService() {
        // Clearing the property keeps a later test from reaching this test's port.
        System.clearProperty("talks.url");
        if (service != null)
            service.destroy();
    }

    private int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // free but not held for the service.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void useService(int port) {
        System.setProperty("talks.url", "http://127.0.0.1:" + port + "/talk_service/gettalks.php");
    }

    /** Taps Update and waits until Volley's answer has reset the label. */
    private void update() throws InterruptedException {
        tap(R.id.txtUpdateTalk);
        TextView label = activity.findViewById(R.id.txtUpdateTalk);
        // Waits at most 200 × 50 ms, about 10 s; idle() runs pending main-thread work so the
        // answer can reset the label.
        for (int i = 0; i < 200 && !label.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("\u25BC Update", label.getText().toString());
    }

    @Test
    public void updateStoresTheNewTalksOnce() throws Exception {
        int port = freePort();
        service = new ProcessBuilder("python3", "stubs/talkservice/talk_service.py", String.valueOf(port)).inheritIO().start();
        // Probes up to 100 times, 50 ms apart, until the service accepts a connection; if it never
        // does, the loop just ends and the later asserts fail.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        useService(port);
        start(true);
        // The count before the update makes the later check relative to whatever the seeded
        // database already holds.
        int entertainment = AppUtils.talkDatabase.getTalks("ent").size();
        assertNull(AppUtils.talkDatabase.getTalkById(1001));

        update();
        assertEquals("Successfully Updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ocean Plastic", AppUtils.talkDatabase.getTalkById(1001).title);
        assertEquals("sci", AppUtils.talkDatabase.getTalkById(1001).topic1);
        assertEquals("Board Games", AppUtils.talkDatabase.getTalkById(1003).title);
        assertEquals(entertainment + 2, AppUtils.talkDatabase.getTalks("ent").size());

        // Home built again reads the last stored id: the service then has nothing newer.
        drawer(R.id.nav_settings);
        // Leaving settings rebuilds Home, which must not bring back talks that are already stored.
        activity.onBackPressed();
        idle();
        update();
        // Still one toast means the second update showed none; the unchanged count means nothing
        // was stored twice.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(entertainment + 2, AppUtils.talkDatabase.getTalks("ent").size());
    }

    @Test
    public void updateWithTheServiceDownSaysSo() throws Exception {
        // Nothing listens on a fresh free port, so the request fails.
        useService(freePort());
        start(true);
        update();
        assertEquals("Update Error.", ShadowToast.getTextOfLatestToast());
        assertNull(AppUtils.talkDatabase.getTalkById(1001));
    }
}
