/*
 * Static key-value store with per-key listeners, used as a message channel between screens.
 * setValue stores the value, then calls that key's listeners synchronously on the calling thread;
 * getValue only reads the last stored value. Listener lists are copy-on-write, so adding or
 * removing listeners during a notification does not disturb the loop in progress.
 */
package net.telvira.pojavlaunch.extra;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide key-value store. Setting a value tells every listener of that key, on the thread
 * that set it.
 */
public final class ExtraCore {
    public interface ExtraListener<T> {
        void onValueSet(String key, T value);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so setValue with a null throws
     * NullPointerException.
     */
    private static final Map<String, Object> sValues = new ConcurrentHashMap<>();
    /**
     * Lists are created on first registration and stay in the map even when empty.
     */
    private static final Map<String, List<ExtraListener<Object>>> sListeners = new ConcurrentHashMap<>();

    private ExtraCore() {}

    @SuppressWarnings("unchecked")
    public static void setValue(String key, Object value) {
        // The value is stored before notifying, so a listener calling getValue sees the new value.
        sValues.put(key, value);
        List<ExtraListener<Object>> listeners = sListeners.get(key);
        if (listeners == null) return;
        for (ExtraListener<Object> listener : listeners) listener.onValueSet(key, value);
    }

    public static Object getValue(String key) {
        return sValues.get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> void addExtraListener(String key, ExtraListener<T> listener) {
        // The cast is unchecked: a listener typed for String[] receives whatever object is set for
        // its key, and a different type fails with ClassCastException inside the listener.
        sListeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add((ExtraListener<Object>) listener);
    }

    public static void removeExtraListener(String key, ExtraListener<?> listener) {
        List<ExtraListener<Object>> listeners = sListeners.get(key);
        // Removal matches by equals; an unknown key or listener is a no-op.
        if (listeners != null) listeners.remove(listener);
    }
}
