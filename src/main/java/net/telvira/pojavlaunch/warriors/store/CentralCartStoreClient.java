/*
 * Talks to the store's HTTP API. Each public async method builds its request through request(),
 * which puts the path after StaticValues.LINK_STORE and adds the bearer token and a JSON Accept
 * header, then passes it to enqueue. enqueue runs the call on the shared OkHttpClient, parses a
 * successful body with Gson into the requested model class, and reports the outcome through
 * Callback. Network failures, non-2xx replies and empty or unparseable bodies all become a
 * StoreApiException. A single instance is shared through get(), and friendlyError turns an
 * exception's code into the text shown to the player.
 */
package net.telvira.pojavlaunch.warriors.store;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.fenvetia.redewarriors.BuildConfig;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.store.model.CategoriesResponse;
import net.telvira.pojavlaunch.warriors.store.model.ProductsPage;
import net.telvira.pojavlaunch.warriors.store.model.StoreOrder;
import net.telvira.pojavlaunch.warriors.store.model.StoreOrderStatus;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the store API at StaticValues.LINK_STORE. Each request carries the store token of the
 * build; callbacks arrive on OkHttp's threads.
 */
public final class CentralCartStoreClient {
    /**
     * Both methods are called on an OkHttp thread, so a caller must post to the main thread before
     * it touches views.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(@NonNull StoreApiException error);
    }

    /** httpCode is 0 when no response came. */
    public static class StoreApiException extends Exception {
        /**
         * 0 means no response arrived. Otherwise it is the HTTP status, which can even be a 2xx
         * when a successful body could not be parsed.
         */
        public final int httpCode;

        public StoreApiException(int httpCode, String message, Throwable cause) {
            super(message, cause);
            this.httpCode = httpCode;
        }
    }

    /**
     * Created lazily under the class lock in get(), so every caller shares one OkHttpClient and
     * one Gson.
     */
    private static CentralCartStoreClient sInstance;

    /**
     * A call may wait up to 10 s to connect and 10 s between reads before onFailure reports it
     * with httpCode 0.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final Gson gson = new Gson();

    private CentralCartStoreClient() {}

    public static synchronized CentralCartStoreClient get() {
        if (sInstance == null) sInstance = new CentralCartStoreClient();
        return sInstance;
    }

    /** A store token is configured in the build. */
    public static boolean isStoreEnabled() {
        // Because of trim, a token made only of spaces counts as no token.
        return BuildConfig.STORE_API_TOKEN != null && !BuildConfig.STORE_API_TOKEN.trim().isEmpty();
    }

    public void listCategoriesAsync(Callback<CategoriesResponse> cb) {
        enqueue(request("categories").build(), CategoriesResponse.class, cb);
    }

    /** One page of products, of one category or, with a null one, of all. */
    public void listProductsAsync(int page, Long categoryId, Callback<ProductsPage> cb) {
        // Page 2 with category 7 gives "products?page=2&category=7". With a null category the
        // query is just "products?page=2".
        String query = "products?page=" + page + (categoryId != null ? "&category=" + categoryId : "");
        enqueue(request(query).build(), ProductsPage.class, cb);
    }

    /** Orders the product for the nick that receives it in the game; the order holds its Pix payment. */
    public void createOrderAsync(long productId, int quantity, String nick, Callback<StoreOrder> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("productId", productId);
        body.addProperty("quantity", quantity);
        body.addProperty("nick", nick);
        // The JSON text comes from JsonObject.toString, for example
        // {"productId":5,"quantity":2,"nick":"Steve"}.
        RequestBody json = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        enqueue(request("orders").post(json).build(), StoreOrder.class, cb);
    }

    public void getOrderStatusAsync(String orderId, Callback<StoreOrderStatus> cb) {
        enqueue(request("orders/" + orderId + "/status").build(), StoreOrderStatus.class, cb);
    }

    /**
     * The path is joined to LINK_STORE as is, with no separator added.
     */
    private Request.Builder request(String path) {
        return new Request.Builder()
                .url(StaticValues.LINK_STORE + path)
                .header("Authorization", "Bearer " + BuildConfig.STORE_API_TOKEN)
                .header("Accept", "application/json");
    }

    private <T> void enqueue(Request request, Class<T> type, Callback<T> cb) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // No response arrived, so the code is 0, which friendlyError maps to the
                // no-connection message.
                cb.onError(new StoreApiException(0, e.getMessage(), e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                T result;
                // try-with-resources closes the response on every path, including the early return
                // after an error status.
                try (Response r = response) {
                    // A missing body becomes "". Gson turns "" into null, and the null check below
                    // then reports that as a failure.
                    String body = r.body() != null ? r.body().string() : "";
                    if (!r.isSuccessful()) {
                        // serverMessage may return null. In that case friendlyError falls back to
                        // its generic text with the code for any status it does not map, such as
                        // 400.
                        cb.onError(new StoreApiException(r.code(), serverMessage(body), null));
                        return;
                    }
                    result = gson.fromJson(body, type);
                    if (result == null) throw new IOException("Resposta vazia");
                } catch (Exception e) {
                    // Malformed JSON and a null result are reported with the real HTTP code. For a
                    // 200, none of friendlyError's branches match, so the player sees this
                    // message.
                    cb.onError(new StoreApiException(response.code(), "Resposta inválida da loja.", e));
                    return;
                }
                // This sits outside the try, so an exception thrown by the caller's onSuccess is
                // not turned into an onError.
                cb.onSuccess(result);
            }
        });
    }

    /**
     * Returns the "message" field of a JSON error body. It returns null when the body is not a
     * JSON object or has no such field, and it never throws.
     */
    private String serverMessage(String body) {
        try {
            JsonObject json = gson.fromJson(body, JsonObject.class);
            if (json != null && json.has("message")) return json.get("message").getAsString();
        } catch (Exception ignored) {
        }
        return null;
    }

    /** The error as the player reads it. */
    public static String friendlyError(StoreApiException e) {
        int code = e.httpCode;
        // The checks run in order. For example, 503 gives the store-down text, 401 gives the
        // access-refused text, and 400 gives the server's own message or "Erro na loja (400).".
        if (code == 0) return "Sem conexão com a loja. Verifique sua internet e tente de novo.";
        if (code == 401 || code == 403) return "A loja recusou o acesso. Atualize o launcher.";
        if (code == 404) return "Item não encontrado na loja.";
        if (code == 429) return "Muitas tentativas. Aguarde um pouco e tente de novo.";
        if (code >= 500) return "A loja está fora do ar. Tente mais tarde.";
        return e.getMessage() != null ? e.getMessage() : "Erro na loja (" + code + ").";
    }
}
