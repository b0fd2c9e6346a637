/*
 * Keeps the 20 most recent chat messages as a JSON string array under one preference key, read and
 * written through `PrefsUtil` with Gson. `push` loads the list, moves the message to the front and
 * writes it back. `filter` reloads and searches it. Read failures give an empty list, and write
 * failures are dropped silently.
 */
package net.telvira.pojavlaunch.warriors.chatbutton;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvira.pojavlaunch.warriors.PrefsUtil;

/**
 * Armazena as ultimas N mensagens digitadas na caixa do chat, persistidas
 * como JSON via {@link PrefsUtil}. Dedup case-sensitive (mensagens
 * identicas viram uma so, no topo).
 */
public final class ChatHistoryStore {

    private static final String PREF_KEY = "chat_button_history";
    /**
     * When the list passes this cap, `push` removes entries from the end, so the oldest messages
     * go first.
     */
    private static final int    MAX_ITEMS = 20;

    private ChatHistoryStore() { }

    /**
     * Always returns a fresh mutable list, which `push` edits in place. It is empty for a null
     * context, a missing or "null" value, or JSON that fails to parse.
     */
    public static List<String> load(Context ctx) {
        if (ctx == null) return new ArrayList<>();
        try {
            String raw = PrefsUtil.get(ctx, PREF_KEY);
            if (TextUtils.isEmpty(raw)) return new ArrayList<>();
            String[] arr = new Gson().fromJson(raw, String[].class);
            if (arr == null) return new ArrayList<>();
            List<String> list = new ArrayList<>();
            Collections.addAll(list, arr);
            return list;
        } catch (Throwable ignored) {
        }
        return new ArrayList<>();
    }

    public static void push(Context ctx, String message) {
        if (ctx == null || TextUtils.isEmpty(message)) return;
        try {
            List<String> list = load(ctx);
            // Removing first and then inserting at index 0 keeps one copy that is now at the top.
            // Example: [a, b, c] after pushing "b" becomes [b, a, c]. The match is exact and
            // case-sensitive.
            list.remove(message);
            list.add(0, message);
            while (list.size() > MAX_ITEMS) list.remove(list.size() - 1);
            String json = new Gson().toJson(list);
            PrefsUtil.set(ctx, PREF_KEY, json);
        } catch (Throwable ignored) {
        }
    }

    /** Retorna ate 8 mensagens que contenham (case-insensitive) o prefixo. */
    public static List<String> filter(Context ctx, String prefix) {
        List<String> all = load(ctx);
        // Empty text returns the first 8 entries, which are the 8 most recent.
        if (TextUtils.isEmpty(prefix)) return all.size() > 8 ? all.subList(0, 8) : all;
        // Matching is "contains", ignoring case, and keeps history order. A whitespace-only
        // argument trims to an empty needle, which every message contains.
        String needle = prefix.trim().toLowerCase();
        List<String> out = new ArrayList<>();
        for (String s : all) {
            if (s == null) continue;
            if (s.toLowerCase().contains(needle)) out.add(s);
        }
        return out.size() > 8 ? out.subList(0, 8) : out;
    }

    public static void clear(Context ctx) {
        if (ctx == null) return;
        // "[]" parses to an empty array, so the next `load` returns an empty list.
        try { PrefsUtil.set(ctx, PREF_KEY, "[]"); } catch (Throwable ignored) { }
    }
}
