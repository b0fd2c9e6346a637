/*
 * Holds app-wide values: base URLs for the API, CDN and store, the game version string, a
 * protected-mods list and an install flag.
 */
package net.telvira.pojavlaunch.warriors;

import java.util.Arrays;
import java.util.List;

public class StaticValues {
    /**
     * Fixed-size and empty here; Arrays.asList throws on add or remove.
     */
    public static final List<String> MODS_PROTECTEDS = Arrays.asList(

    );
    public static boolean BACK_ON_INSTALL = false;
    public static String LINK_API = "https://api.launcher.example/";
    public static String LINK_CDN = "https://cdn.modpack.example/";
    public static String LINK_STORE = "https://store.launcher.example/api/";
    /** The analytics endpoint; null keeps R.string.analytics_endpoint_url. */
    public static String LINK_ANALYTICS = null;
    public static String VERSION = "1.7.10-Forge10.13.4.1614-1.7.10";
}
