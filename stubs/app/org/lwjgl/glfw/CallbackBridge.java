package org.lwjgl.glfw;

/**
 * Stand-in for the game's input bridge (GLFW input inside the game runtime), a host that is not
 * rebuilt here. It prints what the game receives: each key and character, and the chat line typed
 * between the chat key (T) and Enter.
 */
public final class CallbackBridge {
    private static final int KEY_T = 84;
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;
    /** GLFW's left shift, control, alt, super, then the right ones; their mod bits are 1, 2, 4, 8. */
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_RIGHT_SHIFT = 344;

    private static int sMods;
    /** The chat line being typed, or null while the chat is closed. */
    private static StringBuilder sChatLine;

    private CallbackBridge() {}

    public static synchronized int getCurrentMods() {
        return sMods;
    }

    public static synchronized void sendChar(char c, int mods) {
        System.out.println("[game] char '" + c + "'");
        if (sChatLine != null) sChatLine.append(c);
    }

    public static void sendKeycode(int keycode, char c, int scancode, int mods, boolean isDown) {
        sendKeyPress(keycode, mods, isDown);
    }

    public static void sendKeyPress(int keycode) {
        sendKeyPress(keycode, sMods, true);
        sendKeyPress(keycode, sMods, false);
    }

    public static synchronized void sendKeyPress(int keycode, int mods, boolean isDown) {
        if (keycode >= KEY_LEFT_SHIFT && keycode < KEY_LEFT_SHIFT + 8) {
            int bit = 1 << ((keycode - KEY_LEFT_SHIFT) % (KEY_RIGHT_SHIFT - KEY_LEFT_SHIFT));
            sMods = isDown ? sMods | bit : sMods & ~bit;
        }
        if (!isDown) return;
        System.out.println("[game] key " + keycode);
        if (sChatLine == null) {
            if (keycode == KEY_T) sChatLine = new StringBuilder();
        } else if (keycode == KEY_ENTER) {
            System.out.println("[game] chat: " + sChatLine);
            sChatLine = null;
        } else if (keycode == KEY_BACKSPACE && sChatLine.length() > 0) {
            sChatLine.setLength(sChatLine.length() - 1);
        }
    }
}
