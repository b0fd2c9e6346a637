package net.telvira.pojavlaunch.warriors.chatbutton;

import android.os.Handler;
import android.os.Looper;

import org.lwjgl.glfw.CallbackBridge;

/**
 * Injeta uma mensagem de chat no Minecraft emulando digitacao via
 * {@code CallbackBridge}, com o prefixo do canal (ou nada para LOCAL)
 * antes da mensagem:
 *   1) tecla T (abre o chat do Minecraft);
 *   2) um {@code sendChar} para cada char da mensagem;
 *   3) Enter (envia).
 */
public final class ChatSender {

    /** Tempo entre a abertura e a digitacao. */
    private static final long DELAY_AFTER_OPEN_CHAT_MS = 140L;
    /** Tempo entre o ultimo char e o Enter. */
    private static final long DELAY_BEFORE_ENTER_MS = 60L;

    /**
     * GLFW key codes for T and Enter.
     */
    private static final int GLFW_KEY_T = 84;
    private static final int GLFW_KEY_ENTER = 257;

    private ChatSender() { }

    public static void send(String message) {
        send(ChatChannel.GLOBAL, message);
    }

    /**
     * A null channel, a null message or a blank message does nothing. The message is trimmed and
     * the channel prefix is put before it, e.g. GLOBAL + " hi " gives "/g hi".
     */
    public static void send(ChatChannel channel, String message) {
        if (message == null || channel == null) return;
        String trimmed = message.trim();
        if (trimmed.isEmpty()) return;

        String full = channel.prefix + trimmed;
        // Everything runs on the main looper in order: T at 0 ms, the characters at about 140 ms,
        // and Enter about 60 ms after them.
        final Handler h = new Handler(Looper.getMainLooper());

        // 1) Abre o chat com a tecla T.
        h.post(() -> pressKey(GLFW_KEY_T));

        // 2) Digita cada char da mensagem completa.
        h.postDelayed(() -> {
            // The characters go through sendChar with no modifiers, after the wait so the chat
            // screen is open.
            for (int i = 0; i < full.length(); i++) {
                CallbackBridge.sendChar(full.charAt(i), 0);
            }
            // 3) Pressiona Enter depois de um atraso curto.
            h.postDelayed(() -> pressKey(GLFW_KEY_ENTER), DELAY_BEFORE_ENTER_MS);
        }, DELAY_AFTER_OPEN_CHAT_MS);
    }

    /**
     * Sends key down and then key up, each with the current modifiers.
     */
    private static void pressKey(int keycode) {
        CallbackBridge.sendKeyPress(keycode, CallbackBridge.getCurrentMods(), true);
        CallbackBridge.sendKeyPress(keycode, CallbackBridge.getCurrentMods(), false);
    }
}
