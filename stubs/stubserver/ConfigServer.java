// Stand-in for the config server behind Common.GAMES_URL (not reachable here): a small file
// server on the loopback address that serves stubs/www, the config JSON and what it points at.
package stubserver;

import app.minigames2018.utils.Common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ConfigServer {

    /**
     * Serves the files under root on the port of Common.GAMES_URL, on the loopback address.
     */
    public static HttpServer start(final File root) throws IOException {
        int port = URI.create(Common.GAMES_URL).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath());
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", found ? type(file.getName()) : "text/plain");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    private static String type(String name) {
        if (name.endsWith(".json"))
            return "application/json";
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".html"))
            return "text/html; charset=utf-8";
        return "application/octet-stream";
    }
}
