/*
 * Stand-in for the maker's update-check and error-log servers, which the app reaches through
 * player_version_url and error_log_url in res/raw/system (ApiUrls.PLAYER_VERSION_URL and
 * ApiUrls.ERROR_LOG_URL). It is not part of the app. Start it beside a run with
 *   java -cp target/classes com.norbelia.server.MakerServer [port] [version answer] [record]
 * (defaults: 8790, version.json, posted.log). Every request body is appended to the record file
 * as one line after its path, and printed. A path ending in /version is answered with the
 * content of the version answer file (404 while it is missing); other paths with {}.
 */
package com.norbelia.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class MakerServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        File answerFile = new File(args.length > 1 ? args[1] : "version.json");
        File recordFile = new File(args.length > 2 ? args[2] : "posted.log");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String line = path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ') + "\n";
            synchronized (MakerServer.class) {
                Files.write(recordFile.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.print(line);
            boolean version = path.endsWith("/version");
            byte[] answer = !version ? "{}".getBytes(StandardCharsets.UTF_8) : answerFile.isFile() ? Files.readAllBytes(answerFile.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.length > 0 ? 200 : 404, answer.length > 0 ? answer.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("MakerServer on 127.0.0.1:" + port + ", answer " + answerFile + ", record " + recordFile);
    }
}
