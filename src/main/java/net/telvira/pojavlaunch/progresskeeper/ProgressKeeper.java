package net.telvira.pojavlaunch.progresskeeper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of the launcher's background tasks, by task key. A percent below 0 ends the task.
 * Listeners are told on the submitting thread.
 */
public final class ProgressKeeper {
    public interface ProgressListener {
        /** stringRes and args describe the task; percent is -1 when the task has ended. */
        void onProgressUpdated(String key, int percent, int stringRes, Object... args);
    }

    private static final Map<String, Integer> sTasks = new ConcurrentHashMap<>();
    private static final List<ProgressListener> sListeners = new CopyOnWriteArrayList<>();

    private ProgressKeeper() {}

    public static void submitProgress(String key, int percent, int stringRes, Object... args) {
        if (percent < 0) sTasks.remove(key);
        else sTasks.put(key, percent);
        for (ProgressListener listener : sListeners) listener.onProgressUpdated(key, percent, stringRes, args);
    }

    /** Tasks in progress. */
    public static int getTaskCount() {
        return sTasks.size();
    }

    public static void addListener(ProgressListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(ProgressListener listener) {
        sListeners.remove(listener);
    }
}
