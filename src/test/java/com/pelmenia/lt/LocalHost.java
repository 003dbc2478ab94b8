package com.pelmenia.lt;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's download hosts for a test: the *.example names resolve to this machine (src/test/hosts),
 * and this server on 127.0.0.1:80 answers each path with the bytes a test put there, or 404.
 */
public class LocalHost implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Paths whose answer is cut short: its length promises a byte more than is sent. */
    public final Set<String> cut = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public LocalHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length + (cut.contains(path) ? 1 : 0));
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
