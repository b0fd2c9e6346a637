package net.telvira.pojavlaunch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import gamehost.GameRuntime;
import net.fenvetia.redewarriors.R;

public final class Tools {
    /** The game folder, the same as Instances.SHARED_DATA_DIRECTORY; set by PojavApplication. */
    public static String DIR_GAME_NEW;
    /** The offline accounts, one <nick>.json each; set by PojavApplication. */
    public static String DIR_ACCOUNT_NEW;

    private Tools() {}

    /** Replaces the launcher's screen, on the back stack. */
    public static void swapFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass,
                                    String tag, Bundle args) {
        activity.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .addToBackStack(fragmentClass.getName())
                .replace(R.id.container_fragment, fragmentClass, args, tag)
                .commit();
    }

    public static void openURL(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a folder, or a file when isFile, in the app that views it. */
    public static void openPath(Context ctx, File path, boolean isFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(path), isFile ? "*/*" : "resource/folder")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(ctx, R.string.gamedir_open_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Copies the installer jar into the cache and runs it in the game runtime, in the game folder. */
    public static void launchModInstaller(Context ctx, Uri jar) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            File copy = new File(app.getCacheDir(), "installer.jar");
            try (InputStream in = app.getContentResolver().openInputStream(jar);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                GameRuntime.runJar(copy, new File(DIR_GAME_NEW));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "ModInstaller").start();
    }
}
