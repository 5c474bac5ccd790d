package mark.via.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the servers of the filter lists: a loopback HTTP server that serves the files of
 * one folder by name (404 for any other path). The app is pointed at it through the setting
 * AppSettingsHolder.KEY_FILTER_URL.
 */
public final class FilterListServer {

    private FilterListServer() {
    }

    /** Serves folder on the port (0 for any free one); returns the folder's address. */
    public static String start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // Only the last path segment is looked up, so /x/a.txt and /a.txt both serve
            // folder/a.txt.
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
