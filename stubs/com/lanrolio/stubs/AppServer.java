/*
 * Builds one TLS context from target/appserver.p12 and installs it as the default for every
 * HttpsURLConnection in the JVM, as well as using it for the server. The server then answers three
 * fixed paths, while the proxy skips each client's request head up to its blank line and copies
 * bytes both ways on daemon threads. The constructor sets JVM-wide state, so a second instance
 * replaces the first one's proxy settings; stop closes the proxy before the server.
 */
package com.lanrolio.stubs;

import com.lanrolio.util.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's back end at Constant.BASE_PATH (www.foodshare.example), which can't be had here.
 * It publishes one release (version, file name, the file and its description), serves that file for download
 * and keeps the advice it is sent. It serves HTTPS on a free loopback port with the certificate that the build
 * makes (target/appserver.p12, for www.foodshare.example), which the JVM is told to trust; https.proxyHost and
 * https.proxyPort point the app's HttpURLConnection at a small CONNECT proxy in front of it, so the app's own
 * URLs reach it unchanged.
 */
public class AppServer {
    public final List<String> advices = Collections.synchronizedList(new ArrayList<String>());
    private final HttpsServer server;
    private final ServerSocket proxy;

    public AppServer(final String version, final String appName, final byte[] file, final String description) throws Exception {
        char[] password = "appserver".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File("target/appserver.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int head = 0, c; head != 0x0d0a0d0a && (c = in.read()) >= 0; ) { // the CONNECT request
                    head = head << 8 | c;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                daemon(() -> {
                    try (upstream) {
                        in.transferTo(upstream.getOutputStream());
                    }
                });
                daemon(() -> {
                    try (client) {
                        upstream.getInputStream().transferTo(client.getOutputStream());
                    }
                });
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException closed) {
                // the proxy or a connection was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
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

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }
}
