package gamehost;

import android.view.Surface;

import java.io.File;

/**
 * Stand-in for the game runtime (the Java runtime that runs Minecraft), a host program that is not
 * rebuilt here. It takes the launch and prints it, takes the input through CallbackBridge, and ends
 * with an exit code when the game screen closes.
 */
public final class GameRuntime {
    public interface ExitListener {
        void onExit(int code, boolean isSignal);
    }

    private static ExitListener sRunning;

    private GameRuntime() {}

    public static synchronized void launch(Surface surface, String version, File gameDir, String nick,
                                           String uuid, ExitListener onExit) {
        System.out.println("[game] launching " + version + " for " + nick + " (" + uuid + ") in " + gameDir);
        sRunning = onExit;
    }

    public static void surfaceResized() {
        System.out.println("[game] window resized");
    }

    /** The game quits, code 0; nothing happens when it is not running. */
    public static void exit() {
        ExitListener listener;
        synchronized (GameRuntime.class) {
            listener = sRunning;
            sRunning = null;
        }
        if (listener == null) return;
        System.out.println("[game] exited with code 0");
        listener.onExit(0, false);
    }

    /** Runs a jar (a mod installer) in the folder; returns its exit code. */
    public static int runJar(File jar, File dir) {
        System.out.println("[game] running " + jar + " in " + dir);
        return 0;
    }
}
