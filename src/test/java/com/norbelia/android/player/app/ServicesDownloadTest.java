/*
 * Runs the download service end to end against a local HttpServer. The server serves a fixed
 * 30000-byte pattern, answers a "bytes=N-" Range with 206, and for paths containing "hold" sends
 * HALF bytes and then blocks on gate. Tests queue commands through DownloadHelper, take the Intent
 * it passed to startService, and run it in a Robolectric-built DownloadService. Results are read
 * from the DownloadManager task list and from answer_poll broadcasts. Storage is faked with
 * ShadowEnvironment and ShadowStatFs, and setStorage changes it in a fixed order.
 */
package com.norbelia.android.player.app;

import static com.norbelia.android.player.ServicesTestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.manager.DownloadManager;
import com.norbelia.android.player.model.DownloadTask;
import com.norbelia.android.player.service.connection.ConnectionTask;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ServicesDownloadTest {
    /**
     * 12000 of 30000 bytes is 40 percent, the progress the poll reports while the server holds.
     */
    private static final int HALF = 12000;
    private final byte[] data = new byte[30000];
    /**
     * Synchronized, because server handler threads append while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Starts with no permits, so a held response waits until the test releases it; each release
     * frees one held request.
     */
    private final Semaphore gate = new Semaphore(0);
    private final File dir = new File("/storage/services-test");
    private App app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        for (int i = 0; i < data.length; i++) {
            // Values repeat every 251 bytes, and 12000 is not a multiple of 251, so bytes resumed
            // at a wrong offset break assertArrayEquals.
            data[i] = (byte) (i % 251);
        }
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        setStorage(Environment.MEDIA_MOUNTED);
        // 100000 free blocks, far more than the 30000-byte file needs.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        // A first request for a path with "hold" in it stops after HALF bytes until the gate opens.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range);
            // Keeps only the digits, so "bytes=12000-" gives 12000; this parses open-ended ranges
            // only.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (path.endsWith(".wap")) {
                exchange.getResponseHeaders().set("Content-type", "text/vnd.wap.wml");
            }
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // The length counts from the start offset: a resume from 12000 announces 18000 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Holds only requests without a Range, so the resumed request is not held again.
                if (path.contains("hold") && from == 0) {
                    out.write(data, 0, HALF);
                    out.flush();
                    gate.acquireUninterruptibly();
                    // After the gate opens, the rest from HALF follows, making the full 30000
                    // bytes.
                    from = HALF;
                }
                out.write(data, from, data.length - from);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        setStorage(Environment.MEDIA_REMOVED);
        ShadowStatFs.reset();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    private static void setStorage(String state) {
        // Sets the removed state before the call so the cache is dropped while no card is present,
        // then applies the wanted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Device.getExternalStorage(); // drops the cached directory
        ShadowEnvironment.setExternalStorageState(state);
    }

    /** Runs the command that DownloadHelper handed to startService. */
    private void runCommand() {
        // getNextStartedService removes the intent it returns, so each call consumes exactly one
        // queued command.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static int status(String url) {
        for (Object task : DownloadManager.getTasks("download list")) {
            if (((DownloadTask) task).downUrl.equals(url)) {
                return ((DownloadTask) task).getStatus();
            }
        }
        // 0 for an unknown URL, which matches none of the statuses the tests wait for.
        return 0;
    }

    private List<Bundle> polls(String url) {
        List<Bundle> polls = new ArrayList<Bundle>();
        // Copies the list because the service thread may broadcast while it is being scanned.
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if ("DownloadService.answer_poll".equals(intent.getAction()) && url.equals(intent.getStringExtra("download_url"))) {
                polls.add(intent.getExtras());
            }
        }
        return polls;
    }

    @Test
    public void downloadPausesAndResumesFromBreakPoint() throws Exception {
        String url = base + "/hold/movie.mp4";
        File file = new File(dir, "movie.mp4");
        DownloadHelper.addDownloadTask(app, url, dir.getPath(), "movie.mp4");
        runCommand();
        // the 1 s progress timer reports the bytes held back by the server
        waitFor(() -> polls(url).stream().anyMatch(b -> b.getInt("download_status") == 1 && b.getInt("download_progress") == 40));
        DownloadHelper.notifyDownload(app, url, "pause");
        runCommand();
        // Released only after the pause command has run, so the rest of the held body arrives
        // after the pause.
        gate.release();
        waitFor(() -> status(url) == 4);
        assertEquals(HALF, file.length());

        DownloadHelper.notifyDownload(app, url, "resume");
        runCommand();
        waitFor(() -> status(url) == 2);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The second request is the resume, asking from byte 12000 onward.
        assertEquals("/hold/movie.mp4 bytes=" + HALF + "-", requests.get(1));

        List<Bundle> polls = polls(url);
        assertTrue(polls.stream().anyMatch(b -> b.getInt("download_status") == 4));
        Bundle last = polls.get(polls.size() - 1);
        assertEquals(2, last.getInt("download_status"));
        assertEquals(100, last.getInt("download_progress"));
        // After completion the occupied bytes equal the full length and nothing more is required.
        assertEquals(data.length, last.getLong("bytes_occupied"));
        assertEquals(0, last.getLong("bytes_required"));
        assertEquals(file.getPath(), last.getString("file_path"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "DownloadService.report_summary".equals(i.getAction())));
    }

    @Test
    public void cancelNoSpaceAndNoSdCardFail() throws Exception {
        String url = base + "/hold/cancel.mp4";
        File file = new File(dir, "cancel.mp4");
        DownloadHelper.addDownloadTask(app, url, dir.getPath(), "cancel.mp4");
        runCommand();
        // Waits until the held 12000 bytes are on disk before cancelling.
        waitFor(() -> file.length() == HALF);
        DownloadHelper.notifyDownload(app, url, "cancel");
        runCommand();
        gate.release();
        waitFor(() -> status(url) == 5);
        // Cancelling removes the partial file.
        assertFalse(file.exists());

        ShadowStatFs.registerStats(dir, 100, 10, 10); // 40960 bytes free: room for the file once
        String room = base + "/room.mp4";
        DownloadHelper.addDownloadTask(app, room, dir.getPath(), "room.mp4");
        runCommand();
        waitFor(() -> status(room) == 2);

        // No free blocks at all. File.length() is 0 whether the file is empty or missing, so both
        // outcomes pass.
        ShadowStatFs.registerStats(dir, 100, 0, 0);
        String full = base + "/full.mp4";
        DownloadHelper.addDownloadTask(app, full, dir.getPath(), "full.mp4");
        runCommand();
        waitFor(() -> status(full) == 5);
        assertEquals(0, new File(dir, "full.mp4").length());

        setStorage(Environment.MEDIA_REMOVED);
        String nosd = base + "/nosd.mp4";
        DownloadHelper.addDownloadTask(app, nosd, dir.getPath(), "nosd.mp4");
        runCommand();
        waitFor(() -> status(nosd) == 5);
        // With no card, the task fails without contacting the server.
        assertFalse(requests.stream().anyMatch(r -> r.startsWith("/nosd.mp4")));
    }

    @Test
    public void partialReplyWithWapContentIsDropped() throws Exception {
        // The task and connection are built directly, without the service.
        DownloadTask task = new DownloadTask("1", base + "/page.wap", dir.getPath(), "page.wap");
        ConnectionTask connection = new ConnectionTask(new DownloadService.DownloadListener(app, task), task.downUrl);
        connection.setDownFileName(dir.getPath() + "/", "page.wap");
        // A break point of 100 makes the connection send a Range, so the server answers 206 with
        // Content-Range and the wap content type.
        connection.setBreakPoint(100);
        connection.executeConnection(); // threw NullPointerException
        assertEquals(0, new File(dir, "page.wap").length());
        assertEquals(5, task.getStatus()); // reported as failed
    }
}
