/*
 * Loads command suggestions from the `cmd_suggestions.json` asset, an object whose "commands"
 * array Gson maps onto `CommandSuggestion`. The list is kept in a static cache. `filter` searches
 * it by the typed text and returns up to 8 matches, with commands that start with the text placed
 * before those that only contain it. Load errors are logged and leave an empty list.
 */
package net.telvira.pojavlaunch.warriors.cmdbutton;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carrega a lista de comandos sugeridos a partir de
 * assets/cmd_suggestions.json e oferece busca por trecho do comando.
 * Cacheado em memoria.
 */
public final class CommandSuggestionLoader {

    private static final String TAG = "CommandSuggestions";
    private static final String ASSET_PATH = "cmd_suggestions.json";

    /**
     * Once set, the cache is never reloaded. An empty list from a failed load is cached too.
     */
    private static List<CommandSuggestion> sCache;

    private CommandSuggestionLoader() { }

    /**
     * Synchronized so that callers racing on the first use parse the asset only once.
     */
    public static synchronized List<CommandSuggestion> getAll(Context ctx) {
        if (sCache != null) return sCache;
        sCache = load(ctx);
        return sCache;
    }

    /**
     * Filtra ate 8 sugestoes cujo comando contem {@code prefix} (case-insensitive);
     * as que comecam com ele vem primeiro.
     */
    public static List<CommandSuggestion> filter(Context ctx, String prefix) {
        // The cache is loaded before the text is checked, so the first call reads the asset even
        // for empty text.
        List<CommandSuggestion> all = getAll(ctx);
        if (TextUtils.isEmpty(prefix)) return Collections.emptyList();
        // The needle is trimmed, lower-cased and stripped of one leading slash: "/TP " becomes
        // "tp", and "/" alone becomes empty and yields no suggestions.
        String needle = prefix.trim().toLowerCase().replaceFirst("^/", "");
        if (needle.isEmpty()) return Collections.emptyList();

        List<CommandSuggestion> out = new ArrayList<>();
        // Prefix matches are inserted at index 0, so among them later entries come first. With
        // [tp, tpa, warp-tp] and needle "tp", the result is [tpa, tp, warp-tp].
        for (CommandSuggestion s : all) {
            if (s.command == null) continue;
            String haystack = s.command.toLowerCase();
            // Prefixo direto tem prioridade sobre o "contem".
            if (haystack.startsWith(needle)) out.add(0, s);
            else if (haystack.contains(needle)) out.add(s);
        }
        // Because prefix matches sit at the front, the cap of 8 drops "contains" matches before
        // prefix ones.
        return out.size() > 8 ? out.subList(0, 8) : out;
    }

    private static List<CommandSuggestion> load(Context ctx) {
        List<CommandSuggestion> list = new ArrayList<>();
        // The whole asset is read as UTF-8, one line at a time. A missing "commands" key leaves
        // the list empty, and a "commands" value that is not an array throws and is caught below.
        try (InputStream is = ctx.getAssets().open(ASSET_PATH);
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            JsonObject root = new Gson().fromJson(sb.toString(), JsonObject.class);
            if (root != null && root.has("commands")) {
                CommandSuggestion[] arr = new Gson()
                    .fromJson(root.getAsJsonArray("commands"), CommandSuggestion[].class);
                if (arr != null) Collections.addAll(list, arr);
            }
        } catch (Throwable t) {
            // Any failure, such as a missing asset or bad JSON, is only logged, and the list
            // returned in that case is empty.
            Log.w(TAG, "Falha ao carregar " + ASSET_PATH + ": " + t.getMessage());
        }
        return list;
    }
}
