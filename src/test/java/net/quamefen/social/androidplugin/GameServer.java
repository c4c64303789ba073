package net.quamefen.social.androidplugin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the game's server on this machine. It records each request's method, path and
 * headers, and answers 200 with the portal header it is given.
 */
public class GameServer implements AutoCloseable {
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;

        Request(String method, String path, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.headers = headers;
        }

        /**
         * Header names are matched ignoring case and the first value wins; returns null when the
         * header is absent.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile String portal;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders()));
            if (portal != null) {
                exchange.getResponseHeaders().add("portal", portal);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void answerPortal(String portal) {
        this.portal = portal;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
