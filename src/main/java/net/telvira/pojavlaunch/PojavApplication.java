/*
 * Sets up process-wide paths before any activity runs. The shared game folder sits under the app's
 * files directory and is mirrored in Instances and Tools; the accounts folder sits beside it. Both
 * folders are created if absent, then analytics starts and records a launch.
 */
package net.telvira.pojavlaunch;

import android.app.Application;

import java.io.File;

import net.telvira.pojavlaunch.instances.Instances;
import net.telvira.pojavlaunch.warriors.WarriorsAnalytics;

public class PojavApplication extends Application {
    /**
     * Assigned in onCreate and null before then.
     */
    public static PojavApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        File gameDir = new File(getFilesDir(), "game");
        // These static paths are set before anything else in onCreate, because other code reads
        // them.
        Instances.SHARED_DATA_DIRECTORY = gameDir;
        Tools.DIR_GAME_NEW = gameDir.getAbsolutePath();
        Tools.DIR_ACCOUNT_NEW = new File(getFilesDir(), "accounts").getAbsolutePath();
        gameDir.mkdirs();
        new File(Tools.DIR_ACCOUNT_NEW).mkdirs();

        WarriorsAnalytics.init(this);
        WarriorsAnalytics.trackLaunch();
    }
}
