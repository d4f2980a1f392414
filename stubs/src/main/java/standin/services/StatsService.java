/*
 * Stand-in for the usage statistics service that FlareTokens' TMDStats reports to (the real one runs
 * on the maker's site). A small HTTP server on 127.0.0.1 that takes each JSON report POSTed to it,
 * prints it to stdout and keeps it in a list. The plugin finds it through
 * -Dflaretokens.stats.url=http://127.0.0.1:<port>/v1/report
 */
package standin.services;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StatsService {

    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();

    private StatsService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1 and the given port (0: any free port, see port()). */
    public static StatsService start(int port) throws IOException {
        return new StatsService(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The reports received so far, as the JSON texts sent. */
    public List<String> reports() {
        return List.copyOf(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 204;
            if (!x.getRequestMethod().equals("POST")) status = 405;
            else try {
                JsonParser.parseString(body).getAsJsonObject();
                reports.add(body);
                System.out.println("[stats] " + body);
            } catch (RuntimeException notJson) {
                status = 400;
            }
            x.sendResponseHeaders(status, -1);
        }
    }
}
