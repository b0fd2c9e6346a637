package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.fenvetia.redewarriors.BuildConfig;
import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.warriors.StaticValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android device: runs the app under Robolectric against the stand-in servers on
 * this machine. It opens LauncherActivity, then plays the steps of -Dapp.steps (separated by ";"):
 * "id" (or a text shown) taps that view through its clickable parent, "id=text" types into it,
 * "type:text" types on the game screen, "enter", "back", "wait". After each it prints the screen's visible texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public static AuthServer auth;
    public static CdnServer cdn;
    public static StoreServer store;
    public static AnalyticsServer analytics;

    /** The app (robolectric.properties names it), started after the stand-in servers, pointing at them. */
    public static class HostApplication extends PojavApplication {
        @Override
        public void onCreate() {
            startServers();
            super.onCreate();
        }
    }

    public static synchronized void startServers() {
        try {
            if (auth == null) {
                auth = (AuthServer) new AuthServer().start();
                cdn = (CdnServer) new CdnServer(new File("stubs/cdn")).start();
                store = (StoreServer) new StoreServer(BuildConfig.STORE_API_TOKEN, 15 * 60 * 1000).start();
                analytics = (AnalyticsServer) new AnalyticsServer().start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StaticValues.LINK_API = auth.baseUrl();
        StaticValues.LINK_CDN = cdn.baseUrl();
        StaticValues.LINK_STORE = store.baseUrl();
        StaticValues.LINK_ANALYTICS = analytics.baseUrl();
    }

    /** The activities on screen, the top last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int shownToasts;
    private int screens;

    @Test
    public void start() {
        AppHost host = launch();
        host.print("launcher");
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split(";")) {
            if (step.isBlank()) continue;
            host.step(step.trim());
            host.print(step.trim());
        }
    }

    public static AppHost launch() {
        AppHost host = new AppHost();
        host.activities.add(Robolectric.buildActivity(LauncherActivity.class).setup());
        host.settle();
        return host;
    }

    /** Closes the dialog and the activities, as the device does when the app goes away. */
    public void close() {
        if (dialog() != null) dialog().dismiss();
        while (!activities.isEmpty()) activities.remove(activities.size() - 1).pause().stop().destroy();
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** The dialog on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view with that id name, or else the first one showing that text. */
    public View find(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        Dialog dialog = dialog();
        if (id == 0) {
            ArrayList<View> found = new ArrayList<>();
            (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView().findViewsWithText(found, idName, View.FIND_VIEWS_WITH_TEXT);
            return found.isEmpty() ? null : found.get(0);
        }
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    public void step(String step) {
        if (step.equals("back")) {
            // Back always dismisses the dialog here. On a device, back cancels a dialog only if it
            // is cancelable: it runs the cancel listener and then dismisses, and a dialog that is
            // not cancelable stays open.
            if (dialog() != null) dialog().dismiss();
            else top().onBackPressed();
        } else if (step.equals("away")) {
            // the user leaves the app and comes back to it
            activities.get(activities.size() - 1).pause().stop().restart().resume();
        } else if (step.equals("enter")) {
            // Only the key-down event is sent. A key press on a device delivers a down and then an
            // up, so code that acts on the key-up never sees this Enter.
            key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (step.startsWith("type:")) {
            for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(step.substring(5).toCharArray())) key(event);
        } else if (step.contains("=")) {
            ((EditText) find(step.substring(0, step.indexOf('=')))).setText(step.substring(step.indexOf('=') + 1));
        } else if (!step.equals("wait")) {
            View view = find(step);
            // a touch lands on the first clickable view under the finger: the view or a parent
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            // performClick calls the click listener even when the view is disabled. A real tap
            // goes through the touch path, which does not click a disabled view.
            view.performClick();
        }
        settle();
    }

    private void key(KeyEvent event) {
        Dialog dialog = dialog();
        if (dialog != null) dialog.dispatchKeyEvent(event);
        else top().dispatchKeyEvent(event);
    }

    /** Lets the app's work run: the main looper, the network, the activities it starts and ends. */
    public void settle() {
        for (int i = 0; i < 30; i++) {
            // Each settle advances the main looper by 30 steps of 100 ms, 3 s of looper time,
            // while only about 0.9 s of real time passes for network threads. On a device both
            // clocks run together, so a message posted for later than 3 s waits for the next
            // settle here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (ShadowToast.shownToastCount() > shownToasts) {
                shownToasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started = shadowOf(top()).getNextStartedActivity();
            if (started == null) started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                open(started);
            } else if (started != null) {
                // An intent with no component is only printed. A device would resolve it to a
                // matching activity of another app, or throw if there is none.
                System.out.println("[host] " + started.getAction() + " " + started.getData());
            }
            if (top().isFinishing() && activities.size() > 1) {
                activities.remove(activities.size() - 1).pause().stop().destroy();
                activities.get(activities.size() - 1).resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The covered activity is only paused, and only resumed when the top one finishes. On
            // a device, an activity fully hidden by a new one is also stopped, and it is restarted
            // and started before it resumes.
            activities.get(activities.size() - 1).pause();
            activities.add(Robolectric.buildActivity(type, intent).setup());
            Activity activity = top();
            TextureView surface = findTextureView(activity.getWindow().getDecorView());
            if (surface != null) {
                // the device's compositor: the surface comes up and shows the game's first frames
                SurfaceTexture texture = new SurfaceTexture(false);
                // The size is always 1280 by 720 here. A device passes the size of the view's own
                // surface.
                surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
                surface.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
                surface.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TextureView findTextureView(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView found = findTextureView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints the visible texts of the screen and its dialog, and writes PNGs of them. */
    public void print(String title) {
        System.out.println("==== " + title + " (" + top().getClass().getSimpleName() + ")");
        List<String> texts = new ArrayList<>();
        collectTexts(top().getWindow().getDecorView(), texts);
        System.out.println("  " + String.join(" | ", texts));
        System.out.println("  PNG: " + png(top().getWindow().getDecorView()));
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.clear();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog: " + String.join(" | ", texts));
            System.out.println("  dialog PNG: " + png(dialog.getWindow().getDecorView()));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            texts.add("[" + (edit.getText().length() > 0 ? edit.getText() : edit.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private String png(View view) {
        File file = new File("target/screens", String.format("%02d.png", screens++));
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getAbsolutePath();
    }
}
