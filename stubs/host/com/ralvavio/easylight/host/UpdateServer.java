// Stand-in for the app's update server, for runs and tests on this machine: an HTTP server on
// 127.0.0.1 that answers a GET of /apps/android/version with the newest version name as plain text, the
// document RequestUpdate reads. Point the app at it with the system property
// "easylight.update.url" set to url().
package com.ralvavio.easylight.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    public static final String PATH = "/apps/android/version";

    private final String version;
    private HttpServer server;

    public UpdateServer(String version) {
        this.version = version;
    }

    public UpdateServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = "GET".equals(exchange.getRequestMethod())
                        && PATH.equals(exchange.getRequestURI().getPath());
                byte[] body = (found ? version + "\n" : "not found\n").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return this;
    }

    /** The version document's address, e.g. http://127.0.0.1:PORT/apps/android/version. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
