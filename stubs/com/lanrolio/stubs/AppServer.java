package com.lanrolio.stubs;

import com.lanrolio.util.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's back end at Constant.BASE_PATH (www.foodshare.example), which can't be had here.
 * It publishes one release (version, file name, the file and its description), serves that file for download
 * and keeps the advice it is sent. It listens on a free loopback port, and http.proxyHost/http.proxyPort point
 * the app's HttpURLConnection at it, so the app's own URLs reach it unchanged.
 */
public class AppServer {
    public final List<String> advices = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public AppServer(final String version, final String appName, final byte[] file, final String description) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String downloadPath = "/app/download/";
        // version&appName&url&description
        server.createContext("/app/update/info/", exchange -> reply(exchange, 200, (version + "&" + appName + "&"
                + Constant.BASE_PATH + "/download/" + appName + "&" + description).getBytes(StandardCharsets.UTF_8)));
        server.createContext(downloadPath, exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(downloadPath + appName);
            reply(exchange, found ? 200 : 404, found ? file : null);
        });
        server.createContext("/app/add/advice", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2 && pair[0].equals("advice")) {
                    advices.add(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            reply(exchange, 200, Constant.SUCCESS.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }
}
