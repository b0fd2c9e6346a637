package net.telvira.pojavlaunch.warriors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.instances.Instances;

/** The modpack install and the game's first screen, as the launcher's screens use them. */
public final class InjectInstall {
    private static final String PREFS = "inject_install";
    /** The experimental setting that lets the launcher write its game settings. */
    private static final String PREF_OPTIMIZATIONS = "warriors_optimizations";
    /** The launcher's game settings, written into the game's options.txt. */
    private static final String[][] OPTIMIZATIONS = {
            {"renderDistance", "6"}, {"fancyGraphics", "false"}, {"particles", "2"},
            {"ao", "0"}, {"maxFps", "60"}, {"enableVsync", "false"}};

    private InjectInstall() {}

    public static void postToast(Context ctx, String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, message, Toast.LENGTH_LONG).show());
    }

    public static String getPref(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static void setPref(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static void salvarString(Context ctx, String key, String value) {
        setPref(ctx, key, value);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The game folder's mods holds files. */
    public static boolean gameDirHasMods() {
        File[] mods = new File(Instances.SHARED_DATA_DIRECTORY, "mods").listFiles();
        return mods != null && mods.length > 0;
    }

    /** Installed by the Play Store. */
    public static boolean isPlayStoreBuild(Context ctx) {
        return "com.android.vending".equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
    }

    /** A modpack is already on the device: one was deployed and its mods are there. */
    public static boolean hasEmbeddedModpack(Context ctx) {
        return !getPref(ctx, "modpack_deployed_version", "").isEmpty() && gameDirHasMods();
    }

    /** Starts the modpack install from the CDN. */
    public static void installForceModsExplicit() {
        CdnModpackDownloader.deploy(PojavApplication.instance);
    }

    /** Writes the launcher's game settings into the game's options.txt, unless they are turned off. */
    public static void applyWarriorsOptimizations() throws IOException {
        Context ctx = PojavApplication.instance;
        if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_OPTIMIZATIONS, true)) return;
        File options = new File(Instances.SHARED_DATA_DIRECTORY, "options.txt");
        Map<String, String> lines = new LinkedHashMap<>();
        if (options.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(options))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon > 0) lines.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        }
        for (String[] option : OPTIMIZATIONS) lines.put(option[0], option[1]);
        try (Writer writer = new FileWriter(options)) {
            for (Map.Entry<String, String> e : lines.entrySet()) writer.write(e.getKey() + ":" + e.getValue() + "\n");
        }
    }

    /** The game has drawn its first screen: records the game start. */
    public static void posMojangScreen() {
        WarriorsAnalytics.trackGameStart();
        FirebaseEvents.logMinecraftLaunched(PojavApplication.instance);
    }
}
