package net.telvira.pojavlaunch.warriors;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.fenvetia.redewarriors.BuildConfig;

/**
 * Centralizador de eventos Firebase Analytics do launcher.
 *
 * <ul>
 *   <li>Instância {@link FirebaseAnalytics} singleton (inicialização lazy + thread-safe).</li>
 *   <li>Formato consistente de parâmetros por evento.</li>
 *   <li>Null-safe: nunca derruba o app se o Firebase não estiver disponível.</li>
 * </ul>
 */
public class FirebaseEvents {

    private static final String TAG = "FirebaseEvents";

    /** Versão do launcher incluída no evento de lançamento. */
    private static final int APP_VERSION_CODE = BuildConfig.VERSION_CODE;

    /** Evento de login bem-sucedido. */
    public static final String EVENT_LOGIN_SUCCESS = "login_success";

    /** Evento de clique no botão Jogar. */
    public static final String EVENT_PLAY_CLICKED = "play_button_clicked";

    /** Evento de lançamento do Minecraft. */
    public static final String EVENT_MINECRAFT_LAUNCH = "minecraft_launched";

    /** Instância única do Firebase Analytics. Inicialização lazy. */
    private static volatile FirebaseAnalytics sFirebase;

    /**
     * Garante que a instância do Firebase Analytics esteja inicializada.
     *
     * <p>Usa {@link android.content.Context#getApplicationContext()} para evitar
     * leak de Activity. Thread-safe (double-checked locking).</p>
     *
     * @return a instância, ou {@code null} se o Firebase não estiver disponível.
     */
    private static FirebaseAnalytics ensureFirebase(Context ctx) {
        if (sFirebase != null) return sFirebase;
        synchronized (FirebaseEvents.class) {
            if (sFirebase != null) return sFirebase;
            try {
                sFirebase = FirebaseAnalytics.getInstance(ctx.getApplicationContext());
            } catch (Throwable t) {
                Log.w(TAG, "Firebase Analytics indisponivel: " + t.getMessage());
                return null;
            }
            return sFirebase;
        }
    }

    /**
     * Registra o evento {@link #EVENT_LOGIN_SUCCESS}.
     *
     * @param ctx contexto qualquer (Activity ou Application)
     */
    public static void logLoginSuccess(Context ctx) {
        Bundle params = new Bundle();
        params.putString("source", BuildConfig.CLIENT_SOURCE);
        logEvent(ctx, EVENT_LOGIN_SUCCESS, params);
    }

    /**
     * Registra o evento {@link #EVENT_PLAY_CLICKED}.
     *
     * @param ctx contexto qualquer (Activity)
     */
    public static void logPlayClicked(Context ctx) {
        Bundle params = new Bundle();
        params.putString("source", BuildConfig.CLIENT_SOURCE);
        logEvent(ctx, EVENT_PLAY_CLICKED, params);
    }

    /**
     * Registra o evento {@link #EVENT_MINECRAFT_LAUNCH} com a versão do launcher.
     *
     * @param ctx contexto qualquer (Activity ou Application)
     */
    public static void logMinecraftLaunched(Context ctx) {
        Bundle params = new Bundle();
        params.putString("source", BuildConfig.CLIENT_SOURCE);
        params.putInt("version_code", APP_VERSION_CODE);
        logEvent(ctx, EVENT_MINECRAFT_LAUNCH, params);
    }

    /**
     * Dispara o evento de forma segura. Qualquer throwable é logado e engolido; o app continua.
     *
     * @param ctx qualquer Context (Application ou Activity)
     * @param name nome do evento (use uma das constantes {@code EVENT_*})
     * @param params bundle com parâmetros; pode ser {@code null}
     */
    private static void logEvent(Context ctx, String name, Bundle params) {
        if (ctx == null) return;
        try {
            FirebaseAnalytics fb = ensureFirebase(ctx);
            if (fb != null) fb.logEvent(name, params != null ? params : new Bundle());
        } catch (Throwable t) {
            Log.w(TAG, "Erro ao logar evento '" + name + "': " + t.getMessage());
        }
    }
}
