/*
 * Reads and writes string values in one private SharedPreferences file, each time through the
 * application context. Both setters commit synchronously. The status getter and setter also log
 * the value together with the package name.
 */
package net.telvira.pojavlaunch.warriors;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrefsUtil {

    private static final String PREFS_NAME = "gays";
    private static final String KEY_STATUS = "keykj";

    public static void set(Context ctx, String k, String v) {
        SharedPreferences prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes to disk on the calling thread before returning; its boolean result is
        // ignored here, unlike in setStatus.
        prefs.edit().putString(k, v).commit();
    }

    public static void setStatus(Context ctx, String v) {
        SharedPreferences prefs = ctx.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean ok = prefs.edit().putString(KEY_STATUS, v).commit();
        Log.i("PrefsUtil", "cavalo-set-sync='" + v + "' success=" + ok + " pkg=" + ctx.getPackageName());
    }

    /**
     * Returns null when the key has never been stored.
     */
    public static String get(Context ctx, String k)  {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(k, null);
    }
    public static String getStatus(Context ctx)  {
        SharedPreferences prefs = ctx.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to "default" when no status has been saved, so this getter never returns null
        // for a missing key.
        String val = prefs.getString(KEY_STATUS, "default");
        Log.i("PrefsUtil", "cavalo-get='" + val + "' pkg=" + ctx.getPackageName());
        return val;
    }
}
