/*
 * Runs an in-process HTTP server on a free loopback port, points the static ApiUrls error-log and
 * version URLs at it, and checks both requests end to end. For the error log the test checks the
 * posted JSON fields. For the version request it checks message 1110 on a main-looper Handler:
 * arg1 is 100 when the gzipped answer is read whole, and 10000 when the body is cut short or
 * nothing listens on the port. tearDown restores the URLs and stops the server, since other tests
 * read these statics.
 */
package com.norbelia.android.player.service;

import static com.norbelia.android.player.ServicesTestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.model.ErrorLogInfo;
import com.norbelia.android.player.service.connection.ErrorLogJsonRequest;
import com.norbelia.android.player.service.connection.PlayerVersionJsonRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesRequestTest {
    /**
     * The original URLs are saved at construction so that tearDown can restore them after the test
     * rewrites them.
     */
    private final String versionUrl = ApiUrls.PLAYER_VERSION_URL;
    private final String errorLogUrl = ApiUrls.ERROR_LOG_URL;
    private HttpServer server;

    @After
    public void tearDown() {
        ApiUrls.PLAYER_VERSION_URL = versionUrl;
        ApiUrls.ERROR_LOG_URL = errorLogUrl;
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void errorLogIsPostedAndVersionAnswerArrivesAsMessage1110() throws Exception {
        // Records each body by path; the version answer goes back gzipped, cut before its trailer
        // on /cut.
        Map<String, JSONObject> posted = new ConcurrentHashMap<String, JSONObject>();
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                posted.put(exchange.getRequestURI().getPath(), new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 means chunked transfer, so the body ends when the stream is closed
            // rather than at a declared length.
            exchange.sendResponseHeaders(200, 0);
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(gzipped)) {
                out.write("{\"version\":\"2.0\"}".getBytes(StandardCharsets.UTF_8));
            }
            try (OutputStream out = exchange.getResponseBody()) {
                // Dropping the last 8 bytes removes the gzip trailer, so the stream ends before
                // the decompressor finishes and reading it to the end fails.
                out.write(gzipped.toByteArray(), 0, gzipped.size() - (exchange.getRequestURI().getPath().equals("/cut") ? 8 : 0));
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ApiUrls.ERROR_LOG_URL = base + "/errorlog";
        ApiUrls.PLAYER_VERSION_URL = base + "/version";

        ErrorLogInfo info = new ErrorLogInfo();
        info.model = "Nexus";
        info.apiLevel = 35;
        info.errorMessage = "openVideo() failed";
        new ErrorLogJsonRequest(info).sendErrorLog();
        // waitFor polls until the server has recorded the post under /errorlog.
        waitFor(() -> posted.containsKey("/errorlog"));
        // The request sends the message, model and API level under the keys error, mdl and apil.
        assertEquals("openVideo() failed", posted.get("/errorlog").getString("error"));
        assertEquals("Nexus", posted.get("/errorlog").getString("mdl"));
        assertEquals(35, posted.get("/errorlog").getInt("apil"));

        List<Message> messages = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because Android recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        PlayerVersionJsonRequest request = new PlayerVersionJsonRequest("v1", "key", "imei", "mac", "sim", "mp", 60000, "model", "480x800", 2, handler);
        request.sendRequest(request.toJson());
        waitFor(() -> messages.size() == 1);
        assertEquals(1110, messages.get(0).what);
        assertEquals(100, messages.get(0).arg1);
        assertEquals("2.0", ((JSONObject) messages.get(0).obj).getString("version"));
        assertEquals("TT01_a2V5", posted.get("/version").getString("dc"));

        // The cut answer gives arg1 10000, the same value as an unreachable server, so a partly
        // read answer counts as a failed request.
        ApiUrls.PLAYER_VERSION_URL = base + "/cut";
        request.sendRequest(request.toJson());
        waitFor(() -> messages.size() == 2);
        assertEquals(10000, messages.get(1).arg1); // not the text read before the cut

        int closedPort;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // next request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiUrls.PLAYER_VERSION_URL = "http://127.0.0.1:" + closedPort + "/version";
        request.sendRequest(request.toJson());
        waitFor(() -> messages.size() == 3);
        assertEquals(1110, messages.get(2).what);
        assertEquals(10000, messages.get(2).arg1);
    }

    @Test
    public void versionAnswerWithoutHandlerIsDropped() {
        // Passes only if onGetData returns without throwing when no handler was given.
        new PlayerVersionJsonRequest("v1", "key", "imei", "mac", "sim", "mp", 0, "model", "480x800", 2, null).onGetData(new JSONObject());
    }
}
