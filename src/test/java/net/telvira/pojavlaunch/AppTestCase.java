package net.telvira.pojavlaunch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.warriors.PrefsUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.AppHost;

/** The app on the device stand-in, with the stand-in servers; closed after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected AppHost host;

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the app with the saved session of a player who has just logged in. */
    protected void launchLoggedIn(String nick) {
        PrefsUtil.set(app(), "name", nick);
        PrefsUtil.set(app(), "password", "segredo1");
        PrefsUtil.set(app(), "last", String.valueOf(System.currentTimeMillis()));
        host = AppHost.launch();
        ExtraCore.setValue("mojang_login_todo", new String[]{nick, ""});
    }

    /** What the steps print, the game stand-in's lines among it. */
    protected String output(String... steps) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String step : steps) host.step(step);
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    @After
    public void closeApp() {
        if (host != null) host.close();
    }
}
