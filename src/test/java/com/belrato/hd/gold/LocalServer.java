package com.belrato.hd.gold;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's servers (state, stats, payment), on this machine only: records each
 * request and refuses it (403) unless the test's own call sets the answer.
 */
public class LocalServer implements AutoCloseable {

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private volatile int answer = 403;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body.toString(StandardCharsets.UTF_8)));
            byte[] reply = ("answer " + answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void answer(int code) {
        answer = code;
    }

    /** The next request to a path starting with prefix, waiting up to 10 s; null if none came. */
    public Request next(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Request request;
        while ((request = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (request.path.startsWith(prefix)) {
                return request;
            }
        }
        return null;
    }

    /** Whether a request to a path starting with prefix comes within ms milliseconds. */
    public boolean gets(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Request request;
        while ((request = requests.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (request.path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
