/*
 * Hosts the launcher's fragments in one container and links them to the game through two ExtraCore
 * keys. A value set on "mojang_login_todo" writes an offline account file named after the nick and
 * records that nick in preferences as the selected account. A value set on "launch_game" reads
 * that file back on the UI thread and starts MainActivity with its username and uuid. Both
 * listeners are added in onCreate and removed in onDestroy, so they only fire while this activity
 * exists, and an account must be selected before a launch can find its file.
 */
package net.telvira.pojavlaunch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kdt.mcgui.ProgressLayout;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.warriors.PrefsUtil;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;

/** The launcher: the menu and its screens, the progress of downloads, and the start of the game. */
public class LauncherActivity extends AppCompatActivity {
    private static final String KEY_SELECTED_ACCOUNT = "selected_account";

    /**
     * Runs on whichever thread sets the value; only the first array element, the nick, is used.
     */
    private final ExtraCore.ExtraListener<String[]> mLoginListener = (key, value) -> selectOfflineAccount(value[0]);
    /**
     * Hops to the UI thread because setValue notifies on the setter's thread, and launchGame
     * touches views and starts an activity.
     */
    private final ExtraCore.ExtraListener<Object> mLaunchListener = (key, value) -> runOnUiThread(this::launchGame);

    /** Makes the progress display show that task's progress. */
    public static void addObserve(String key) {
        ProgressLayout.observe(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // Only on a fresh start; after recreation the fragment manager restores the current screen
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_fragment, MainMenuFragment.class, null, MainMenuFragment.TAG)
                    .commit();
        }
        ExtraCore.addExtraListener("mojang_login_todo", mLoginListener);
        ExtraCore.addExtraListener("launch_game", mLaunchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the loading overlay whenever the launcher comes back to the front, for example
        // after the game screen closes.
        findViewById(R.id.warriors_loading_overlay).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        ExtraCore.removeExtraListener("mojang_login_todo", mLoginListener);
        ExtraCore.removeExtraListener("launch_game", mLaunchListener);
        super.onDestroy();
    }

    /** Writes the offline account of the nick and selects it for the game. */
    private void selectOfflineAccount(String nick) {
        JsonObject account = new JsonObject();
        account.addProperty("username", nick);
        // The uuid is derived from the nick by AuthApiClient, not taken from the server response.
        account.addProperty("uuid", AuthApiClient.nameToOfflineUUID(nick));
        // One file per nick, so logging in again with the same nick overwrites that file.
        try (Writer writer = new FileWriter(new File(Tools.DIR_ACCOUNT_NEW, nick + ".json"))) {
            new Gson().toJson(account, writer);
            // The selection is saved only after the JSON is written; if writing fails, the
            // previous selection stays.
            PrefsUtil.set(this, KEY_SELECTED_ACCOUNT, nick);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Starts the game screen for the selected account. */
    private void launchGame() {
        // The path comes from the saved selection; a missing file raises FileNotFoundException,
        // which is handled by the IOException branch below.
        File accountFile = new File(Tools.DIR_ACCOUNT_NEW, PrefsUtil.get(this, KEY_SELECTED_ACCOUNT) + ".json");
        try (Reader reader = new FileReader(accountFile)) {
            JsonObject account = new Gson().fromJson(reader, JsonObject.class);
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_NICK, account.get("username").getAsString())
                    .putExtra(MainActivity.EXTRA_UUID, account.get("uuid").getAsString()));
        } catch (IOException e) {
            // Hides the overlay so the menu is usable again, and asks the player to log in again,
            // which recreates the account file.
            findViewById(R.id.warriors_loading_overlay).setVisibility(View.GONE);
            Toast.makeText(this, "Conta não encontrada. Faça login novamente.", Toast.LENGTH_LONG).show();
        }
    }
}
