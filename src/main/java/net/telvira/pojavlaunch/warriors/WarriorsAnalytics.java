/*
 * Records app and game lifecycle events and crashes as JSON payloads and posts them to an HTTP
 * endpoint, keeping a retry queue as a JSON array string in SharedPreferences. init must run
 * first: it sets the context, endpoint and device ID, installs a crash handler, reports an
 * unfinished earlier game session and schedules a flush. Game start and end events are stored
 * before sending, while launch and login events are sent directly and queued only on a retryable
 * failure. Queue work runs on one background thread, and every write to the stored queue holds the
 * class lock.
 */
package net.telvira.pojavlaunch.warriors;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fenvetia.redewarriors.BuildConfig;
import net.fenvetia.redewarriors.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarriorsAnalytics {

    private static final String TAG = "WarriorsAnalytics";
    private static final String PREFS = "warriors_analytics";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_APP_LAUNCH_AT = "app_launch_at";
    private static final String KEY_GAME_START_AT = "game_start_at";
    private static final String KEY_GAME_END_AT = "game_end_at";
    private static final String KEY_QUEUE = "pending_queue_v1";

    /**
     * When the queue grows past this size, the oldest entries at the front are removed first.
     */
    private static final int MAX_QUEUE_SIZE = 50;
    /**
     * 24 hours, which is 86,400,000 ms, counted from the entry's created_at.
     */
    private static final long MAX_EVENT_AGE_MS = 24L * 60 * 60 * 1000;
    // Retry delays indexed by the number of attempts already made
    private static final long[] BACKOFF_MS = {
        30_000L,
        2 * 60_000L,
        10 * 60_000L,
        60 * 60_000L
    };

    /**
     * Generated once and then reused from preferences, so every event from one install carries the
     * same ID.
     */
    private static String sDeviceId;
    private static String sEndpointUrl;
    /**
     * A single thread runs sends and flushes one at a time, so two flushes never post the same
     * entries at once.
     */
    private static final ExecutorService sExecutor =
        Executors.newSingleThreadExecutor();
    private static Context sAppContext;

    public static void init(Context ctx) {
        sAppContext = ctx.getApplicationContext();
        // A non-null value in StaticValues takes precedence over the string resource.
        sEndpointUrl = StaticValues.LINK_ANALYTICS != null
            ? StaticValues.LINK_ANALYTICS : sAppContext.getString(R.string.analytics_endpoint_url);
        SharedPreferences prefs =
            sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sDeviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (sDeviceId == null) {
            sDeviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, sDeviceId).apply();
        }
        // The earlier handler is captured before it is replaced so that it can still run after the
        // crash is recorded.
        final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
            (thread, throwable) -> {
                try {
                    JSONObject extras = new JSONObject();
                    extras.put("exception_class", throwable.getClass().getName());
                    extras.put("message", String.valueOf(throwable.getMessage()));
                    extras.put("stack_trace",
                               stackTraceToString(throwable));
                    extras.put("thread", thread.getName());
                    JSONObject payload = buildPayload("crash", extras);
                    // Sends on the crashing thread instead of the executor, because the process
                    // may end as soon as the handler returns.
                    trySendSyncOrQueue(payload);
                } catch (Throwable ignored) {
                }
                // Chaining to the earlier handler keeps the platform's normal crash handling.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        // A game start without a later game end means the previous session was killed
        try {
            SharedPreferences p =
                sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long startAt = p.getLong(KEY_GAME_START_AT, 0);
            long endAt = p.getLong(KEY_GAME_END_AT, 0);
            // A start newer than the last end means no end was recorded. For example, a start at
            // 1000 with an end at 500 counts as an orphan, and a start of 0 means no game was ever
            // started.
            if (startAt > 0 && startAt > endAt) {
                long endTs = System.currentTimeMillis();
                long durMs = endTs - startAt;
                // The duration is capped at 14400 s. A session that started 5 hours ago reports
                // 18000 s, which is clamped to 14400.
                long durSec = Math.min(durMs / 1000L, 4 * 60 * 60);
                JSONObject extras = new JSONObject();
                extras.put("duration_seconds", durSec);
                extras.put("exit_code", -1);
                extras.put("is_signal", true);
                extras.put("orphan_session", true);
                JSONObject payload = buildPayload("game_end", extras);
                persistAndTrySend(payload);
                // Recording the end with commit makes the next init see end >= start, so the
                // orphan is reported only once.
                p.edit().putLong(KEY_GAME_END_AT, endTs).commit();
                Log.i(TAG,
                      "Sessão órfã detectada — game_end retroativo (duration=" + durSec +
                      "s)");
            }
        } catch (Exception e) {
            Log.w(TAG, "detectar órfã falhou: " + e.getMessage());
        }
        // Sends entries left queued from earlier runs.
        sExecutor.submit(WarriorsAnalytics::flushQueue);
    }

    /**
     * Requires init first, because sAppContext is used without a null check.
     */
    public static void trackLaunch() {
        SharedPreferences prefs =
            sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_APP_LAUNCH_AT, System.currentTimeMillis()).apply();
        // The launch timestamp is saved here so that trackGameStart can compute
        // time_since_launch_ms.
        sendEventAsync("launch", null);
    }

    public static void trackLoginSuccess(String username) {
        try {
            JSONObject extras = new JSONObject();
            if (username != null && !username.isEmpty()) {
                // Names longer than 32 characters are cut to their first 32. An empty or null name
                // leaves the username out.
                String trunc = username.length() > 32 ? username.substring(0, 32) :
                                   username;
                extras.put("username", trunc);
            }
            sendEventAsync("login_success", extras);
        } catch (Exception e) {
        }
    }

    public static void trackGameStart() {
        try {
            SharedPreferences prefs =
                sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long launchAt = prefs.getLong(KEY_APP_LAUNCH_AT, 0);
            long now = System.currentTimeMillis();
            // Written with commit before sending, so orphan detection in a later init still works
            // if the process is killed right after.
            prefs.edit().putLong(KEY_GAME_START_AT, now).commit();
            JSONObject extras = new JSONObject();
            if (launchAt > 0) {
                extras.put("time_since_launch_ms", now - launchAt);
            }
            JSONObject payload = buildPayload("game_start", extras);
            persistAndTrySend(payload);
            Log.i(TAG, "game_start persistido");
        } catch (Exception e) {
            Log.w(TAG, "trackGameStart falhou: " + e.getMessage());
        }
    }

    public static void trackGameEnd(int exitCode, boolean isSignal) {
        try {
            SharedPreferences prefs =
                sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long startAt = prefs.getLong(KEY_GAME_START_AT, 0);
            long now = System.currentTimeMillis();
            // If no start was ever recorded, the duration is reported as 0.
            long durationSec = startAt > 0 ? (now - startAt) / 1000 : 0;
            prefs.edit().putLong(KEY_GAME_END_AT, now).commit();
            JSONObject extras = new JSONObject();
            extras.put("duration_seconds", durationSec);
            extras.put("exit_code", exitCode);
            extras.put("is_signal", isSignal);
            JSONObject payload = buildPayload("game_end", extras);
            persistAndTrySend(payload);
            Log.i(
                TAG, "game_end persistido (duration=" + durationSec + "s, code=" +
                         exitCode + ")");
            // A signal or a nonzero exit code also produces a separate crash event for the game
            // process, in addition to game_end.
            if (isSignal || exitCode != 0) {
                JSONObject crashExtras = new JSONObject();
                crashExtras.put("source", "minecraft_jvm");
                crashExtras.put("exit_code", exitCode);
                crashExtras.put("is_signal", isSignal);
                JSONObject crashPayload =
                    buildPayload("crash", crashExtras);
                persistAndTrySend(crashPayload);
                Log.i(TAG, "crash (minecraft_jvm) persistido");
            }
        } catch (Exception e) {
            Log.w(TAG, "trackGameEnd falhou: " + e.getMessage());
        }
    }

    // Stores the event synchronously before attempting delivery, so it survives a process kill.
    // Synchronized with the other queue writers, so a flush in progress keeps the event.
    private static synchronized void persistAndTrySend(JSONObject payload) {
        try {
            JSONArray queue = loadQueue();
            long now = System.currentTimeMillis();
            JSONObject wrapper = new JSONObject();
            wrapper.put("payload", payload);
            wrapper.put("created_at", now);
            // Setting next_retry_at to now makes the entry due on the very next flush, and
            // attempts starting at 0 gives it the first backoff step (30 s) after a failure.
            wrapper.put("next_retry_at", now);
            wrapper.put("attempts", 0);
            queue.put(wrapper);
            // Trims the oldest entries from the front after adding, so the newest event always
            // stays.
            while (queue.length() > MAX_QUEUE_SIZE)
                queue.remove(0);
            SharedPreferences prefs =
                sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_QUEUE, queue.toString()).commit();
        } catch (Exception e) {
            Log.w(TAG, "persistAndTrySend falhou: " + e.getMessage());
        }
        try {
            // The flush runs on the executor, so this method returns as soon as the entry is
            // stored.
            sExecutor.submit(WarriorsAnalytics::flushQueue);
        } catch (Exception ignored) {
        }
    }

    private static JSONObject buildPayload(String eventType,
                                           JSONObject extras) throws Exception {
        JSONObject e = new JSONObject();
        // The random event_id also lets flushQueue tell the entries it loaded apart from ones
        // added later.
        e.put("event_id", UUID.randomUUID().toString());
        e.put("device_id", sDeviceId);
        e.put("model", truncate(android.os.Build.MODEL, 64));
        e.put("manufacturer", truncate(android.os.Build.MANUFACTURER, 64));
        e.put("android_sdk", android.os.Build.VERSION.SDK_INT);
        e.put("android_release",
              truncate(android.os.Build.VERSION.RELEASE, 16));
        e.put("app_version", truncate(BuildConfig.VERSION_NAME, 32));
        e.put("app_build_type", truncate(BuildConfig.BUILD_TYPE, 32));
        e.put("timestamp", System.currentTimeMillis());
        e.put("event_type", eventType);
        // A null extras becomes an empty object, so the field is always present.
        e.put("extras", extras != null ? extras : new JSONObject());
        return e;
    }

    private static void sendEventAsync(String eventType, JSONObject extras) {
        if (sAppContext == null)
            return;
        sExecutor.submit(() -> {
            try {
                // Drains due queued entries before sending the new event.
                flushQueue();
                JSONObject payload = buildPayload(eventType, extras);
                trySendSyncOrQueue(payload);
            } catch (Throwable t) {
                Log.w(TAG, "sendEventAsync falhou: " + t.getMessage());
            }
        });
    }

    private static void trySendSyncOrQueue(JSONObject payload) {
        // With no endpoint configured, the event is discarded without being queued.
        if (sEndpointUrl == null || sEndpointUrl.isEmpty())
            return;
        SendResult result = sendToServer(payload.toString());
        switch (result.status) {
        case OK:
        // A 400 response is treated as final, so malformed events are not retried.
        case BAD_REQUEST:
            return;
        case RATE_LIMITED:
        case SERVER_ERROR:
        case NETWORK_ERROR:
            // The delay comes from the send result. It is nonzero only for a 429 response, which
            // carries the Retry-After value.
            enqueue(payload, result.retryAfterMs);
            return;
        }
    }

    private static synchronized void enqueue(JSONObject payload, long delayMs) {
        try {
            long now = System.currentTimeMillis();
            JSONObject wrapper = new JSONObject();
            wrapper.put("payload", payload);
            wrapper.put("created_at", now);
            wrapper.put("next_retry_at", now + delayMs);
            // Starts at 1 because one send has already failed. The first flush failure therefore
            // uses BACKOFF_MS[1], which is 2 minutes.
            wrapper.put("attempts", 1);
            JSONArray queue = loadQueue();
            queue.put(wrapper);
            while (queue.length() > MAX_QUEUE_SIZE)
                queue.remove(0);
            saveQueue(queue);
            Log.i(TAG, "Evento enfileirado (queue size=" + queue.length() + ")");
        } catch (Exception e) {
            Log.w(TAG, "Falha ao enfileirar: " + e.getMessage());
        }
    }

    /**
     * Sends outside the lock, so a slow network call does not block persistAndTrySend or enqueue.
     */
    private static void flushQueue() {
        try {
            JSONArray queue = loadQueue();
            if (queue.length() == 0)
                return;
            long now = System.currentTimeMillis();
            JSONArray newQueue = new JSONArray();
            Set<String> loaded = new HashSet<>();
            int sent = 0, expired = 0, backedOff = 0, dropped = 0;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject wrapper = queue.getJSONObject(i);
                // Every loaded ID is recorded, including expired and dropped ones, so the merge
                // below does not bring them back from storage.
                loaded.add(wrapper.getJSONObject("payload").optString("event_id"));
                // An entry with no created_at defaults to now, so it cannot expire in this pass.
                long createdAt = wrapper.optLong("created_at", now);
                long nextRetry = wrapper.optLong("next_retry_at", 0);
                int attempts = wrapper.optInt("attempts", 1);
                if (now - createdAt > MAX_EVENT_AGE_MS) {
                    expired++;
                    continue;
                }
                // Entries not yet due are kept unchanged.
                if (nextRetry > now) {
                    newQueue.put(wrapper);
                    continue;
                }
                SendResult result =
                    sendToServer(wrapper.getJSONObject("payload").toString());
                switch (result.status) {
                case OK:
                case BAD_REQUEST:
                    sent++;
                    break;
                case RATE_LIMITED:
                case SERVER_ERROR:
                case NETWORK_ERROR:
                    // Drops the entry after its fourth failure. For example, an enqueued entry
                    // with attempts 1 fails and waits 2 min (attempts 2), then 10 min (3), then 60
                    // min (4), and the next failure drops it.
                    if (attempts >= BACKOFF_MS.length) {
                        dropped++;
                        continue;
                    }
                    // A 429 with a positive Retry-After uses the server's delay. Otherwise the
                    // delay comes from the table, indexed by attempts and clamped to its last
                    // slot.
                    long backoff = result.status == SendStatus.RATE_LIMITED &&
                                           result.retryAfterMs > 0
                                       ? result.retryAfterMs
                                       : BACKOFF_MS[Math.min(
                                             attempts, BACKOFF_MS.length - 1)];
                    wrapper.put("next_retry_at", now + backoff);
                    wrapper.put("attempts", attempts + 1);
                    newQueue.put(wrapper);
                    backedOff++;
                    break;
                }
            }
            // Replaces the stored queue with the survivors, followed by the events stored while
            // this flush was sending.
            synchronized (WarriorsAnalytics.class) {
                JSONArray stored = loadQueue();
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject wrapper = stored.getJSONObject(i);
                    // Entries whose IDs were not in the loaded snapshot were added during the send
                    // loop, and they are appended after the survivors.
                    if (!loaded.contains(wrapper.getJSONObject("payload").optString("event_id"))) newQueue.put(wrapper);
                }
                saveQueue(newQueue);
            }
            if (sent + expired + backedOff + dropped > 0) {
                Log.i(TAG, "Queue flush: sent=" + sent + " expired=" + expired +
                               " rescheduled=" + backedOff +
                               " exhausted=" + dropped +
                               " remaining=" + newQueue.length());
            }
        } catch (Exception e) {
            Log.w(TAG, "flushQueue erro: " + e.getMessage());
        }
    }

    /**
     * Corrupt or unparsable stored JSON yields an empty array, so the next save replaces it.
     */
    private static JSONArray loadQueue() {
        try {
            SharedPreferences prefs =
                sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_QUEUE, "[]");
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void saveQueue(JSONArray queue) {
        // Written synchronously, so a crash event queued just before the process ends is kept.
        sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_QUEUE, queue.toString())
            .commit();
    }

    /**
     * Maps the response to a status: 2xx is OK, 400 is BAD_REQUEST, 429 is RATE_LIMITED, 500 and
     * above is SERVER_ERROR, and any other code is also BAD_REQUEST, so it is not retried. Any
     * exception, including a timeout, is NETWORK_ERROR.
     */
    private static SendResult sendToServer(String bodyStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(sEndpointUrl + "/event");
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                                    "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "RedeWarriorsAnalytics/1.0");
            byte[] body = bodyStr.getBytes("UTF-8");
            // The exact byte length is sent, so the body is streamed without chunked encoding.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300)
                return new SendResult(SendStatus.OK, 0);
            if (code == 400)
                return new SendResult(SendStatus.BAD_REQUEST, 0);
            if (code == 429) {
                // The default wait is 60 s. A Retry-After of "120" becomes 120000 ms, and a value
                // that is not an integer keeps the default.
                long retryMs = 60_000L;
                String retryAfter = conn.getHeaderField("Retry-After");
                if (retryAfter != null) {
                    try {
                        retryMs = Long.parseLong(retryAfter.trim()) * 1000L;
                    } catch (NumberFormatException ignored) {
                    }
                }
                return new SendResult(SendStatus.RATE_LIMITED, retryMs);
            }
            if (code >= 500)
                return new SendResult(SendStatus.SERVER_ERROR, 0);
            return new SendResult(SendStatus.BAD_REQUEST, 0);
        } catch (Exception e) {
            return new SendResult(SendStatus.NETWORK_ERROR, 0);
        } finally {
            // Disconnect runs on every path, including after an exception.
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String truncate(String s, int max) {
        // A null value stays null in the payload.
        if (s == null)
            return null;
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String full = sw.toString();
        // Traces longer than 8000 characters are cut and marked with a suffix.
        return full.length() > 8000
                   ? full.substring(0, 8000) + "...[truncated]"
                   : full;
    }

    private enum SendStatus { OK, BAD_REQUEST, RATE_LIMITED, SERVER_ERROR,
                              NETWORK_ERROR }

    private static class SendResult {
        final SendStatus status;
        /**
         * Used only with RATE_LIMITED; it is 0 for every other status.
         */
        final long retryAfterMs;
        SendResult(SendStatus s, long r) {
            status = s;
            retryAfterMs = r;
        }
    }
}
