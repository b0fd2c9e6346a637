package standins;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the analytics endpoint: POST /event keeps and prints each event; 400 to a body that is not one. */
public class AnalyticsServer extends StubServer {
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    public AnalyticsServer() throws IOException {
        route("/event", exchange -> {
            JsonObject event = jsonBody(exchange);
            if (!"POST".equals(exchange.getRequestMethod()) || field(event, "event_type") == null) {
                reply(exchange, 400, error("não é um evento"));
                return;
            }
            events.add(event);
            System.out.println("[analytics] " + field(event, "event_type") + " " + event.get("extras"));
            reply(exchange, 202, message("success", "ok"));
        });
    }

    /** The address without its trailing slash, as the app adds "/event". */
    @Override
    public String baseUrl() {
        String base = super.baseUrl();
        return base.substring(0, base.length() - 1);
    }
}
