/*
 * Checks WarriorsAnalytics delivery against the analytics endpoint that AppHost runs. It covers
 * the device id kept across starts, the queue persisted under pending_queue_v1 in the
 * "warriors_analytics" preferences, retries with backoff, dropped and refused events, and orphaned
 * game sessions. Tests point StaticValues.LINK_ANALYTICS at a down or silent address, seed the
 * queue directly, call init to make it send, and read the queue back after sleeps. endpointBack
 * restores the URL after every test.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.WarriorsAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import standins.AnalyticsServer;
import standins.AppHost;

public class AnalyticsTest extends AppTestCase {
    /** The newest event of that type that the endpoint stand-in received, waiting for it up to 10 s. */
    static JsonObject awaitEvent(String type) {
        // 100 polls of 100 ms give the 10 s wait. The search runs newest first, so a repeated
        // event type yields its latest event.
        for (int i = 0; i < 100; i++) {
            for (int j = AppHost.analytics.events.size() - 1; j >= 0; j--) {
                JsonObject event = AppHost.analytics.events.get(j);
                if (event.get("event_type").getAsString().equals(type)) return event;
            }
            sleep(100);
        }
        throw new AssertionError("no " + type + " event");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, so callers do not declare it.
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("warriors_analytics", 0);
    }

    /** The queued event of that id, once the analytics thread has had its time; null when none. */
    private static JSONObject queued(String eventId) throws Exception {
        // Gives the analytics thread 1.5 s to work, then parses the stored JSON array, using "[]"
        // when nothing is stored.
        sleep(1500);
        JSONArray queue = new JSONArray(prefs().getString("pending_queue_v1", "[]"));
        for (int i = 0; i < queue.length(); i++) {
            if (queue.getJSONObject(i).getJSONObject("payload").optString("event_id").equals(eventId)) return queue.getJSONObject(i);
        }
        return null;
    }

    /** An address where nothing answers. */
    private static String downEndpoint() throws IOException {
        // Starting and then stopping a server yields an address on which nothing listens.
        AnalyticsServer server = (AnalyticsServer) new AnalyticsServer().start();
        server.stop();
        return server.baseUrl();
    }

    /**
     * Builds a queue entry shaped as the queue stores it. Its event_id is the type plus attempts,
     * so ("launch", 1) gives "launch1", and next_retry_at 0 makes it due at once.
     */
    private static JSONObject queued(String type, int attempts) throws Exception {
        JSONObject payload = new JSONObject().put("event_id", type + attempts).put("event_type", type);
        return new JSONObject().put("payload", payload).put("created_at", System.currentTimeMillis())
                .put("next_retry_at", 0).put("attempts", attempts);
    }

    @After
    public void endpointBack() {
        // Runs after every test, so tests that redirect the endpoint do not break the ones after
        // them.
        StaticValues.LINK_ANALYTICS = AppHost.analytics.baseUrl();
    }

    @Test
    public void launchKeepsItsDeviceIdAcrossStarts() {
        // This is the launch event sent when the app started.
        String first = awaitEvent("launch").get("device_id").getAsString();
        AppHost.analytics.events.clear();
        WarriorsAnalytics.init(app());
        WarriorsAnalytics.trackLaunch();
        assertEquals(first, awaitEvent("launch").get("device_id").getAsString());
    }

    @Test
    public void eventsKeptWhileTheEndpointIsDownGoAtTheNextStart() throws Exception {
        StaticValues.LINK_ANALYTICS = downEndpoint();
        // Cleared so that the new event is the only one queued.
        prefs().edit().remove("pending_queue_v1").commit();
        WarriorsAnalytics.init(app());
        WarriorsAnalytics.trackLoginSuccess("Offline");
        sleep(1500);
        assertTrue(prefs().getString("pending_queue_v1", "").contains("Offline"));

        StaticValues.LINK_ANALYTICS = AppHost.analytics.baseUrl();
        AppHost.analytics.events.clear();
        WarriorsAnalytics.init(app());
        // Once init runs with the endpoint back, the kept event is delivered and then leaves the
        // queue.
        assertTrue(awaitEvent("login_success").get("extras").toString().contains("Offline"));
        sleep(1500);
        assertFalse(prefs().getString("pending_queue_v1", "").contains("Offline"));
    }

    @Test
    public void anEventTrackedWhileAFlushIsSendingIsKept() throws Exception {
        // takes connections and never answers, so each send waits for its read timeout
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            StaticValues.LINK_ANALYTICS = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort();
            prefs().edit().putString("pending_queue_v1", new JSONArray().put(queued("launch", 1)).toString()).commit();
            WarriorsAnalytics.init(app());
            sleep(500);
            // Tracked while the seeded launch is still waiting for its read timeout. It must
            // survive that send's rewrite of the queue.
            WarriorsAnalytics.trackGameStart();
            sleep(6000);
            assertTrue(prefs().getString("pending_queue_v1", "").contains("game_start"));
        }
    }

    @Test
    public void failedSendsBackOffAndTheLastRetryDrops() throws Exception {
        StaticValues.LINK_ANALYTICS = downEndpoint();
        prefs().edit().putString("pending_queue_v1", new JSONArray().put(queued("launch", 1)).put(queued("crash", 4)).toString()).commit();
        long before = System.currentTimeMillis();
        WarriorsAnalytics.init(app());
        JSONObject left = queued("launch1");
        // One more failure raises attempts from 1 to 2 and puts the next retry at least 120 s
        // away.
        assertEquals(2, left.getInt("attempts"));
        assertTrue(left.getLong("next_retry_at") >= before + 120_000);
        // The entry that already had 4 attempts fails again and is dropped, not re-queued.
        assertNull(queued("crash4"));
    }

    @Test
    public void aRefusedEventIsNotRetried() throws Exception {
        JSONObject notAnEvent = queued("x", 1);
        // Without event_type the endpoint refuses the event, and the test expects it to be
        // removed, not retried.
        notAnEvent.getJSONObject("payload").remove("event_type");
        prefs().edit().putString("pending_queue_v1", new JSONArray().put(notAnEvent).toString()).commit();
        WarriorsAnalytics.init(app());
        assertNull(queued("x1"));
    }

    @Test
    public void aGameLeftRunningIsReportedOnceAtTheNextStart() {
        // A start 90 s ago with no recorded end is a session that never finished.
        prefs().edit().putLong("game_start_at", System.currentTimeMillis() - 90_000).putLong("game_end_at", 0).commit();
        AppHost.analytics.events.clear();
        WarriorsAnalytics.init(app());
        JsonObject extras = awaitEvent("game_end").getAsJsonObject("extras");
        assertTrue(extras.get("orphan_session").getAsBoolean());
        // The duration is measured from game_start_at: 90 s.
        assertEquals(90, extras.get("duration_seconds").getAsLong());

        AppHost.analytics.events.clear();
        WarriorsAnalytics.init(app());
        WarriorsAnalytics.trackLaunch();
        awaitEvent("launch");
        // The second init sends no game_end, so the orphaned session is reported only once.
        assertTrue(AppHost.analytics.events.stream().noneMatch(e -> e.get("event_type").getAsString().equals("game_end")));
    }
}
