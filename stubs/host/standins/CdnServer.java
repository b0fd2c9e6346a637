package standins;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the modpack CDN: serves the files of a folder, download/pojav/update.js among them.
 * In .js files, ${BASE} becomes this server's address, so that the manifest lists its own files.
 */
public class CdnServer extends StubServer {
    public CdnServer(File root) throws IOException {
        route("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".js")) {
                body = new String(body, StandardCharsets.UTF_8).replace("${BASE}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("[cdn] GET " + exchange.getRequestURI().getPath());
            reply(exchange, 200, "application/octet-stream", body);
        });
    }
}
