/*
 * Gives tests a throwaway HTTP server on a free local port. url() builds the base address from the
 * port the system picked, and close frees it.
 */
package com.draleza.cfa.rhqplugin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

/** Serves one text at every path and keeps the last request's path and query. */
class Page implements AutoCloseable {
    private final HttpServer server;
    /**
     * Written by the server's handler thread and read by the test after the reply arrives; null
     * until the first request.
     */
    String asked;

    Page(String text) throws IOException {
        // Port 0 lets the system choose any free port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            asked = x.getRequestURI().toString();
            byte[] body = text.getBytes();
            x.sendResponseHeaders(200, body.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    URL url() throws IOException {
        return new URL("http://localhost:" + server.getAddress().getPort() + "/");
    }

    public void close() {
        server.stop(0);
    }
}
