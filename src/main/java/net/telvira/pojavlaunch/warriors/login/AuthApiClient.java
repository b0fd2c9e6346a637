/*
 * Wraps an HTTP authentication API: registration, login, password recovery and a health check,
 * plus offline account utilities. Each operation has a blocking form and a callback form. Both
 * forms validate input locally, build a JSON POST with the shared default headers, and send it
 * through a retry loop that backs off on 429, on 5xx and on transport errors. The response is
 * turned into an ApiResult that carries the HTTP code, the optional "status" and "message" fields
 * and the raw body. The static validators, the message cleaner and the offline UUID generator have
 * no dependency on instance state.
 */
package net.telvira.pojavlaunch.warriors.login;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * AuthApiClient - cliente HTTP para a API de autenticação.
 */
public class AuthApiClient {

    /**
     * Stored without a trailing slash, so the endpoint paths, which all start with "/", join to it
     * without a doubled separator.
     */
    private final String baseUrl;
    private final OkHttpClient client;
    private final Gson gson;
    /**
     * Retries after the first attempt, never negative; a value of 2 allows up to 3 requests in
     * total.
     */
    private final int maxRetries;
    /**
     * Applied to every request built after a change, so headers added through addDefaultHeader
     * reach all later calls.
     */
    private final Map<String, String> defaultHeaders = new HashMap<>();

    /**
     * Defaults to a client with 6-second connect, read and whole-call timeouts and 2 retries.
     */
    public AuthApiClient(String baseUrl) {
        this(baseUrl, new OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .callTimeout(6, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build(), 2);
    }

    public AuthApiClient(String baseUrl, OkHttpClient client, int maxRetries) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.client = client;
        this.gson = new Gson();
        // A negative count is clamped to 0, which means a single attempt with no retry.
        this.maxRetries = Math.max(0, maxRetries);

        // Both headers are sent on GET requests too, since buildGetRequest copies the same map.
        defaultHeaders.put("Accept", "application/json");
        defaultHeaders.put("Content-Type", "application/json");
    }

    /**
     * Replaces any earlier value for the same name, including the two JSON defaults.
     */
    public void addDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value);
    }

    /**
     * Immutable outcome of one call; success is true only for HTTP 2xx, and local validation
     * failures use code 400 with a null body.
     */
    public static class ApiResult<T> {
        public final boolean success;
        /**
         * 0 when there was no response at all, as in the null-response branches.
         */
        public final int httpCode;
        /**
         * Taken from a top-level "status" JSON field when present, otherwise null; for local
         * validation errors it is always "error".
         */
        public final String status;
        /**
         * Server "message" field, a local validation text, or "ok"/"error" for health checks.
         */
        public final String message;
        public final T body;
        /**
         * Unparsed response text, kept even when it is not valid JSON.
         */
        public final String rawBody;

        public ApiResult(boolean success, int httpCode, String status, String message, T body, String rawBody) {
            this.success = success;
            this.httpCode = httpCode;
            this.status = status;
            this.message = message;
            this.body = body;
            this.rawBody = rawBody;
        }
    }

    /**
     * onSuccess fires for any HTTP response, including 4xx and exhausted 5xx, so callers must
     * check result.success.
     */
    public interface ApiCallback<T> {
        void onSuccess(ApiResult<T> result);
        /**
         * result is non-null for local validation failures and null for transport, interruption or
         * parsing exceptions.
         */
        void onError(Exception ex, ApiResult<T> result);
    }

    // ---------- Validation constants ----------
    public static final int NAME_MIN = 3;
    /**
     * Length limits are checked after trimming for names and emails but not for passwords.
     */
    public static final int NAME_MAX = 16;
    public static final int EMAIL_MIN = 5;
    public static final int EMAIL_MAX = 254;
    public static final int PASS_MIN = 5;
    public static final int PASS_MAX = 30;

    // ---------- Register (sync / async) ----------
    public ApiResult<JsonObject> registerSync(String name, String email, String password, String confirmPassword) throws IOException {
        // Checks run in order name, email, confirmation match, then password rules, so a mismatch
        // is reported before a too-short password.
        String v;
        if ((v = validateName(name)) != null) return new ApiResult<>(false, 400, "error", v, null, null);
        if ((v = validateEmail(email)) != null) return new ApiResult<>(false, 400, "error", v, null, null);
        if (!password.equals(confirmPassword)) return new ApiResult<>(false, 400, "error", "Senha e confirmação não batem", null, null);
        if ((v = validatePassword(password)) != null) return new ApiResult<>(false, 400, "error", v, null, null);

        JsonObject json = new JsonObject();
        json.addProperty("name", name.trim());
        // Email is trimmed and lowercased before sending, while both password fields go out
        // exactly as typed.
        json.addProperty("email", email.trim().toLowerCase());
        json.addProperty("password", password);
        json.addProperty("confirmPassword", confirmPassword);

        Request req = buildPostRequest("/register", json.toString());
        // May return a 429 or 5xx response once the retries are used up, which
        // buildResultFromResponse then marks as unsuccessful.
        Response resp = executeWithRetry(req, maxRetries);
        return buildResultFromResponse(resp);
    }

    /**
     * Mirrors registerSync, but reports failures through cb rather than return values; the network
     * outcome arrives later on the HTTP client's callback thread.
     */
    public void registerAsync(String name, String email, String password, String confirmPassword, ApiCallback<JsonObject> cb) {
        try {
            String v;
            if ((v = validateName(name)) != null) { cb.onError(new IllegalArgumentException("Validação falhou"), new ApiResult<>(false,400,"error",v,null,null)); return; }
            if ((v = validateEmail(email)) != null) { cb.onError(new IllegalArgumentException("Validação falhou"), new ApiResult<>(false,400,"error",v,null,null)); return; }
            if (!password.equals(confirmPassword)) { String m="Senha e confirmação não batem"; cb.onError(new IllegalArgumentException("Validação falhou"), new ApiResult<>(false,400,"error",m,null,null)); return; }
            if ((v = validatePassword(password)) != null) { cb.onError(new IllegalArgumentException("Validação falhou"), new ApiResult<>(false,400,"error",v,null,null)); return; }

            JsonObject json = new JsonObject();
            json.addProperty("name", name.trim());
            json.addProperty("email", email.trim().toLowerCase());
            json.addProperty("password", password);
            json.addProperty("confirmPassword", confirmPassword);

            Request req = buildPostRequest("/register", json.toString());
            executeAsyncWithRetry(req, maxRetries, cb);
        } catch (Exception e) {
            // Any exception raised while validating or building the request is passed to cb with a
            // null result.
            cb.onError(e, null);
        }
    }

    // ---------- Login (sync / async) ----------
    public ApiResult<JsonObject> loginSync(String name, String email, String password) throws IOException {
        // Either a name or an email is enough; "  " counts as given here and is sent as an empty
        // string after trimming.
        if ((name == null || name.isEmpty()) && (email == null || email.isEmpty()))
            return new ApiResult<>(false, 400, "error", "Forneça name ou email e password", null, null);
        // Only emptiness is checked for login, not the registration length or character rules.
        if (password == null || password.isEmpty())
            return new ApiResult<>(false, 400, "error", "Password é obrigatório", null, null);

        JsonObject json = new JsonObject();
        // When both identifiers are non-empty, both are sent in the body.
        if (email != null && !email.isEmpty()) json.addProperty("email", email.trim().toLowerCase());
        if (name != null && !name.isEmpty()) json.addProperty("name", name.trim());
        json.addProperty("password", password);

        Request req = buildPostRequest("/login", json.toString());
        Response resp = executeWithRetry(req, maxRetries);
        return buildResultFromResponse(resp);
    }

    /**
     * Same checks and body as loginSync, with results delivered through cb.
     */
    public void loginAsync(String name, String email, String password, final ApiCallback<JsonObject> cb) {
        try {
            if ((name == null || name.isEmpty()) && (email == null || email.isEmpty())) {
                String m = "Forneça name ou email e password";
                cb.onError(new IllegalArgumentException(m), new ApiResult<>(false, 400, "error", m, null, null));
                return;
            }
            if (password == null || password.isEmpty()) {
                String m = "Password é obrigatório";
                cb.onError(new IllegalArgumentException("Password obrigatório"), new ApiResult<>(false, 400, "error", m, null, null));
                return;
            }
            JsonObject json = new JsonObject();
            if (email != null && !email.isEmpty()) json.addProperty("email", email.trim().toLowerCase());
            if (name != null && !name.isEmpty()) json.addProperty("name", name.trim());
            json.addProperty("password", password);

            Request req = buildPostRequest("/login", json.toString());
            executeAsyncWithRetry(req, maxRetries, cb);
        } catch (Exception e) { cb.onError(e, null); }
    }

    // ---------- Health ----------
    public ApiResult<String> healthCheckSync() throws IOException {
        // Sends GET to the base URL itself; the body is returned as text without JSON parsing.
        Request req = buildGetRequest("/");
        Response resp = executeWithRetry(req, maxRetries);
        if (resp == null) return new ApiResult<>(false,0,null,"No response",null,null);
        int code = resp.code();
        String raw = resp.body() != null ? resp.body().string() : null;
        boolean isSuccess = code >= 200 && code < 300;
        // The raw text serves as both body and rawBody, and status stays null; message is "ok" for
        // 2xx, otherwise "error".
        return new ApiResult<>(isSuccess, code, null, isSuccess ? "ok" : "error", raw, raw);
    }

    /**
     * Unlike the other async calls, this goes straight to the client with no retry, so a 503 is
     * delivered once through onSuccess with success false.
     */
    public void healthCheckAsync(final ApiCallback<String> cb) {
        Request req = buildGetRequest("/");
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { cb.onError(e, null); }
            @Override public void onResponse(Call call, Response response) {
                try {
                    int code = response.code();
                    String raw = response.body() != null ? response.body().string() : null;
                    boolean isSuccess = code >= 200 && code < 300;
                    cb.onSuccess(new ApiResult<>(isSuccess, code, null, isSuccess ? "ok" : "error", raw, raw));
                } catch (Exception ex) { cb.onError(ex, null); }
                finally { response.close(); }
            }
        });
    }

    // ---------- Helpers ----------
    private Request buildPostRequest(String path, String jsonBody) {
        // The body is sent as UTF-8 JSON text.
        RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json; charset=utf-8"));
        Request.Builder b = new Request.Builder().url(baseUrl + path).post(body);
        // header() replaces rather than appends, so each name appears once per request.
        for (Map.Entry<String,String> h : defaultHeaders.entrySet()) b.header(h.getKey(), h.getValue());
        return b.build();
    }

    private Request buildGetRequest(String path) {
        Request.Builder b = new Request.Builder().url(baseUrl + path).get();
        for (Map.Entry<String,String> h : defaultHeaders.entrySet()) b.header(h.getKey(), h.getValue());
        return b.build();
    }

    /**
     * Loops until it returns or throws. attempt counts requests made, and a retry is allowed while
     * attempt <= retries, so retries=2 gives at most three requests.
     */
    private Response executeWithRetry(Request req, int retries) throws IOException {
        int attempt = 0;
        // Delay doubles after each retry: 300 ms, then 600 ms, then 1200 ms.
        long backoff = 300L;
        while (true) {
            attempt++;
            Call call = client.newCall(req);
            Response resp = null;
            try {
                resp = call.execute();
                int code = resp.code();
                // Only 429 and 5xx codes are retried; any other status, including 4xx, is returned
                // on the first try.
                if (code == 429 || (code >= 500 && code < 600)) {
                    if (attempt <= retries) {
                        // The header must be read before close, since the response is discarded
                        // before sleeping.
                        String ra = resp.header("Retry-After");
                        resp.close();
                        long sleep = backoff;
                        // Retry-After is taken as whole seconds and only lengthens the wait: "2"
                        // gives max(300, 2000) = 2000 ms; a non-numeric value is ignored.
                        if (ra != null) try { sleep = Math.max(sleep, Long.parseLong(ra) * 1000L); } catch (NumberFormatException ignored) {}
                        try { Thread.sleep(sleep); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new IOException("Interrupted during retry backoff", ie); }
                        // The doubling applies to the base backoff, not to a longer Retry-After
                        // wait.
                        backoff *= 2;
                        continue;
                    }
                }
                // Also reached for a retryable code once attempts are exhausted, so the caller
                // receives that final error response.
                return resp;
            } catch (IOException io) {
                // Transport failures use the same attempt budget and backoff, but without any
                // Retry-After.
                if (attempt <= retries) {
                    try { Thread.sleep(backoff); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new IOException("Interrupted during retry backoff", ie); }
                    backoff *= 2;
                    if (resp != null) resp.close();
                    continue;
                } else {
                    // After the last allowed attempt, the original IOException propagates to the
                    // caller.
                    if (resp != null) resp.close();
                    throw io;
                }
            }
        }
    }

    /**
     * The unchecked cast lets the parsed JsonObject fill the body of an ApiResult<T>; every caller
     * here uses T = JsonObject.
     */
    @SuppressWarnings("unchecked")
    private <T> void executeAsyncWithRetry(Request req, final int retries, final ApiCallback<T> cb) {
        // The anonymous Callback re-enqueues itself, so attempt and backoff persist across retries
        // within this one call.
        client.newCall(req).enqueue(new Callback() {
            // Starts at 1 because the first request is already queued; the retry limit matches the
            // blocking loop.
            int attempt = 1;
            long backoff = 300L;
            @Override public void onFailure(Call call, IOException e) {
                if (attempt <= retries) {
                    attempt++;
                    // The sleep runs on the thread delivering the callback, before the next
                    // enqueue.
                    try { Thread.sleep(backoff); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); cb.onError(ie, null); return; }
                    backoff *= 2;
                    // A new Call is needed because an OkHttp Call can be executed only once.
                    client.newCall(req).enqueue(this);
                } else cb.onError(e, null);
            }
            @Override public void onResponse(Call call, Response response) {
                try {
                    int code = response.code();
                    // Uses the same retry rule as the blocking loop; past the limit, a 429 or 5xx
                    // falls through and is reported through onSuccess with success false.
                    if ((code == 429 || (code >= 500 && code < 600)) && attempt <= retries) {
                        String ra = response.header("Retry-After");
                        response.close();
                        long sleep = backoff;
                        // Retry-After is given in seconds and can only raise the wait above the
                        // current backoff.
                        if (ra != null) try { sleep = Math.max(sleep, Long.parseLong(ra) * 1000L); } catch (NumberFormatException ignored) {}
                        try { Thread.sleep(sleep); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); cb.onError(ie, null); return; }
                        attempt++;
                        backoff *= 2;
                        client.newCall(req).enqueue(this);
                        return;
                    }
                    // Parsing is lenient: an empty or non-JSON body leaves parsed null while
                    // rawBody still holds the text.
                    String raw = response.body() != null ? response.body().string() : null;
                    JsonObject parsed = null;
                    if (raw != null) { try { if (!raw.isEmpty()) parsed = gson.fromJson(raw, JsonObject.class); } catch (Exception ignored) {} }
                    // status and message are read only when they are JSON primitives, so an
                    // object-valued field simply yields null.
                    String status = parsed != null && parsed.has("status") && parsed.get("status").isJsonPrimitive() ? parsed.get("status").getAsString() : null;
                    String message = parsed != null && parsed.has("message") && parsed.get("message").isJsonPrimitive() ? parsed.get("message").getAsString() : null;
                    ApiResult<T> res = new ApiResult<>(code >= 200 && code < 300, code, status, message, (T) parsed, raw);
                    cb.onSuccess(res);
                } catch (Exception e) { cb.onError(e, null); } finally { response.close(); }
            }
        });
    }

    /**
     * Shared by every blocking JSON endpoint to read the body once and always close the response.
     */
    private ApiResult<JsonObject> buildResultFromResponse(Response resp) throws IOException {
        // Kept for a missing response; the code is 0 and the message is "No response".
        if (resp == null) return new ApiResult<>(false, 0, null, "No response", null, null);
        try {
            int code = resp.code();
            String raw = resp.body() != null ? resp.body().string() : null;
            JsonObject parsed = null;
            String status = null, message = null;
            try {
                if (raw != null && !raw.isEmpty()) parsed = gson.fromJson(raw, JsonObject.class);
                // A non-primitive "status" makes getAsString throw, and the silent catch then
                // leaves message null too, even if it was present.
                if (parsed != null && parsed.has("status")) status = parsed.get("status").getAsString();
                if (parsed != null && parsed.has("message")) message = parsed.get("message").getAsString();
            } catch (Exception ignored) { }
            return new ApiResult<>(code >= 200 && code < 300, code, status, message, parsed, raw);
        } finally {
            // Closing in finally releases the connection whether parsing succeeded or not.
            resp.close();
        }
    }

    // ---------- Utilities ----------
    public static String cleanServerMessage(String s) {
        // Maps a server error text to a fixed user message, but only when it contains the Unicode
        // replacement character U+FFFD; intact text is returned unchanged.
        if (s == null || s.isEmpty()) return "Erro desconhecido.";
        if (!s.contains("\uFFFD")) return s;

        // The replacement characters are removed before keyword matching, so partial words can
        // still match the fragments below.
        String m = s.replace("\uFFFD", "").trim();
        String low = m.toLowerCase();

        // Order matters: the "digo" checks come before "senha", so a text containing both gives a
        // code message.
        if (low.contains("digo") && (low.contains("expir") || low.contains("nv"))) return "Código inválido ou expirado.";
        if (low.contains("digo")) return "Código inválido.";

        if (low.contains("senha")) {
            if (low.contains("nv")) return "Senha inválida.";
            return "Erro com a senha. Tente outra.";
        }

        // Only reached when none of the earlier keywords matched.
        if (low.contains("usu") || low.contains("nick") || low.contains("nome")) return "Nome de usuário inválido.";

        if (low.contains("e-mail") || low.contains("email")) return "Email inválido.";

        // "rate" or "tente novamente" wins over "limite" when both appear.
        if (low.contains("rate") || low.contains("tente novamente")) return "Muitas tentativas. Aguarde alguns minutos.";
        if (low.contains("limite")) return "Limite de requisições atingido. Tente em alguns minutos.";

        if (low.contains("conex") || low.contains("rede")) return "Erro de conexão. Tente novamente.";

        // Falls back to the stripped text, or to the generic message if only replacement
        // characters were present.
        return m.isEmpty() ? "Erro desconhecido." : m;
    }

    /**
     * Returns null when valid, otherwise a message ready to show; the same convention holds for
     * the email and password validators.
     */
    public static String validateName(String name) {
        if (name == null) return "Name inválido";
        String n = name.trim();
        // Length is measured after trimming: " ab " has length 2 and fails with NAME_MIN = 3.
        if (n.length() < NAME_MIN || n.length() > NAME_MAX) return "Name deve ter entre " + NAME_MIN + " e " + NAME_MAX + " caracteres";
        // ASCII letters, digits and underscore only; accented letters and hyphens are rejected.
        if (!n.matches("^[A-Za-z0-9_]+$")) return "Name inválido: use apenas letras, números e _";
        return null;
    }

    public static String validateEmail(String email) {
        if (email == null) return "Email inválido";
        String e = email.trim();
        if (e.length() < EMAIL_MIN || e.length() > EMAIL_MAX) return "Email deve ter entre " + EMAIL_MIN + " e " + EMAIL_MAX + " caracteres";
        if (!e.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) return "Email em formato inválido";
        return null;
    }

    public static String validatePassword(String pw) {
        if (pw == null) return "Senha inválida";
        // Not trimmed, so leading or trailing spaces count toward the length.
        if (pw.length() < PASS_MIN || pw.length() > PASS_MAX) return "Senha deve ter entre " + PASS_MIN + " e " + PASS_MAX + " caracteres";
        // Allows only printable ASCII from '!' to '~', which excludes spaces and all non-ASCII
        // characters.
        if (!pw.matches("^[\\x21-\\x7E]+$")) return "Senha contém caracteres inválidos";
        return null;
    }

    /**
     * Gera o UUID offline (MD5 de "OfflinePlayer:" + nome, versão 3) a partir do nome.
     */
    public static String nameToOfflineUUID(String name) {
        // Returns null both for a null name and if the digest cannot be produced.
        if (name == null) return null;
        try {
            String prefix = "OfflinePlayer:";
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The name is hashed exactly as given, with no trimming or case change, so "Steve" and
            // "steve" yield different UUIDs.
            byte[] digest = md.digest((prefix + name).getBytes(StandardCharsets.UTF_8));
            // Sets the high nibble of byte 6 to 3, the RFC 4122 version field for name-based MD5
            // UUIDs.
            digest[6] = (byte) ((digest[6] & 0x0f) | 0x30);
            // Sets the top two bits of byte 8 to binary 10, the RFC 4122 variant.
            digest[8] = (byte) ((digest[8] & 0x3f) | 0x80);
            String hex = bytesToHex(digest);
            // Splits the 32 hex digits into the 8-4-4-4-12 groups of the standard UUID text form.
            return hex.substring(0,8) + "-" + hex.substring(8,12) + "-" + hex.substring(12,16) + "-" + hex.substring(16,20) + "-" + hex.substring(20,32);
        } catch (Exception e) {
            return null;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns signed bytes into 0–255, so -1 becomes 255 and then "ff".
            int v = b & 0xFF;
            // toHexString drops leading zeros, so 0x0A gets padded to "0a" to keep every byte at
            // two digits.
            if (v < 16) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    // ---------- Recuperação de senha (recoverRequest / recoverConfirm) ----------

    /**
     * Solicita recuperação de senha.
     * Envia JSON { "email": "..." } para o endpoint /recover/request
     */
    public ApiResult<JsonObject> recoverRequestSync(String email) throws IOException {
        // Only the email format is checked before sending.
        String v;
        if ((v = validateEmail(email)) != null) return new ApiResult<>(false, 400, "error", v, null, null);

        JsonObject json = new JsonObject();
        json.addProperty("email", email.trim().toLowerCase());

        Request req = buildPostRequest("/recover/request", json.toString());
        Response resp = executeWithRetry(req, maxRetries);
        return buildResultFromResponse(resp);
    }

    /**
     * Validation failures reach cb with a 400 result; network outcomes arrive later through
     * executeAsyncWithRetry.
     */
    public void recoverRequestAsync(String email, ApiCallback<JsonObject> cb) {
        try {
            String v;
            if ((v = validateEmail(email)) != null) { cb.onError(new IllegalArgumentException("Email inválido"), new ApiResult<>(false,400,"error",v,null,null)); return; }

            JsonObject json = new JsonObject();
            json.addProperty("email", email.trim().toLowerCase());
            Request req = buildPostRequest("/recover/request", json.toString());
            executeAsyncWithRetry(req, maxRetries, cb);
        } catch (Exception e) {
            cb.onError(e, null);
        }
    }

    /**
     * Confirma recuperação de senha com código e nova senha.
     * Envia { "email": "...", "code": "123456", "newPassword": "..." } para o endpoint /recover/confirm
     */
    public ApiResult<JsonObject> recoverConfirmSync(String email, String code, String newPassword) throws IOException {
        // Checks run in order email, new password, then code, so only the first failure is
        // reported.
        String v;
        if ((v = validateEmail(email)) != null) return new ApiResult<>(false, 400, "error", v, null, null);
        if ((v = validatePassword(newPassword)) != null) return new ApiResult<>(false, 400, "error", v, null, null);
        // The code is required but only trimmed; its length and characters are not checked
        // locally.
        if (code == null || code.trim().isEmpty()) return new ApiResult<>(false, 400, "error", "Código obrigatório", null, null);

        JsonObject json = new JsonObject();
        json.addProperty("email", email.trim().toLowerCase());
        json.addProperty("code", code.trim());
        json.addProperty("newPassword", newPassword);

        Request req = buildPostRequest("/recover/confirm", json.toString());
        Response resp = executeWithRetry(req, maxRetries);
        return buildResultFromResponse(resp);
    }

    /**
     * Same checks and JSON body as recoverConfirmSync, with failures and results delivered through
     * cb.
     */
    public void recoverConfirmAsync(String email, String code, String newPassword, ApiCallback<JsonObject> cb) {
        try {
            String v;
            // Each validation failure supplies both an IllegalArgumentException and a 400 result
            // whose message is the validator's text.
            if ((v = validateEmail(email)) != null) { cb.onError(new IllegalArgumentException("Email inválido"), new ApiResult<>(false,400,"error",v,null,null)); return; }
            if ((v = validatePassword(newPassword)) != null) { cb.onError(new IllegalArgumentException("Senha inválida"), new ApiResult<>(false,400,"error",v,null,null)); return; }
            if (code == null || code.trim().isEmpty()) { String m = "Código obrigatório"; cb.onError(new IllegalArgumentException(m), new ApiResult<>(false,400,"error",m,null,null)); return; }

            JsonObject json = new JsonObject();
            json.addProperty("email", email.trim().toLowerCase());
            json.addProperty("code", code.trim());
            json.addProperty("newPassword", newPassword);

            Request req = buildPostRequest("/recover/confirm", json.toString());
            executeAsyncWithRetry(req, maxRetries, cb);
        } catch (Exception e) {
            cb.onError(e, null);
        }
    }
}
