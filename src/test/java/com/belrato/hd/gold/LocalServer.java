package com.belrato.hd.gold;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's servers (state, stats, payment), on this machine only: records each
 * request and refuses it (403) unless the test's own call sets the answer.
 */
public class LocalServer implements AutoCloseable {

    /**
     * The query is kept raw and the body is undecoded UTF-8 text; callers decode them when they
     * need to.
     */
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
    /**
     * Written by the test thread and read on the server's handler thread. The default is 403 until
     * answer is called.
     */
    private volatile int answer = 403;

    public LocalServer() throws IOException {
        // Port 0 takes any free port; address() reports which one was chosen.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // The request is queued before the reply goes out, so by the time the client has its
            // answer, next() can already find it.
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body.toString(StandardCharsets.UTF_8)));
            byte[] reply = ("answer " + answer).getBytes(StandardCharsets.UTF_8);
            // The declared length equals the reply's byte count, so the client reads exactly
            // "answer <code>".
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

    /**
     * The next request to a path starting with prefix whose URL-decoded body contains bodyPart,
     * waiting up to ms milliseconds; null if none came.
     */
    public Request next(String prefix, String bodyPart, long ms) throws InterruptedException {
        // counted, not timed: the project's package, tests included, runs on Robolectric's clock
        for (long waited = 0; waited < ms; waited += 50) {
            // Requests that do not match are taken off the queue and dropped. An ms of 0 returns
            // null without polling.
            Request request = requests.poll(50, TimeUnit.MILLISECONDS);
            if (request != null && request.path.startsWith(prefix)
                    && URLDecoder.decode(request.body, StandardCharsets.UTF_8).contains(bodyPart)) {
                return request;
            }
        }
        return null;
    }

    public Request next(String prefix, String bodyPart) throws InterruptedException {
        return next(prefix, bodyPart, 10000);
    }

    public Request next(String prefix) throws InterruptedException {
        return next(prefix, "", 10000);
    }

    /** Whether a request to a path starting with prefix comes within ms milliseconds. */
    public boolean gets(String prefix, long ms) throws InterruptedException {
        // A matching request is consumed, so a later next() does not see it again.
        return next(prefix, "", ms) != null;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }
}
