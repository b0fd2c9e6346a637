/*
 * Drives the launcher's first screens through AppHost and checks what the user sees: the main menu
 * when logged out, the settings screens reached from two buttons, a custom-controls box that hides
 * a button once the game screen opens, and the links that hand off to a browser. Every test
 * launches the app itself and keeps it in the inherited host field, which the base class closes
 * after the test. Each check reads the shown fragment from the container_fragment slot of the
 * activity on top.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceExperimentalFragment;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;

import org.junit.Test;

import standins.AppHost;

public class AppShellTest extends AppTestCase {
    /**
     * Returns the fragment now in R.id.container_fragment of whichever activity is on top, so a
     * check always sees the screen after the latest navigation; the cast assumes the top activity
     * is a FragmentActivity.
     */
    private Object currentScreen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    @Test
    public void startShowsTheMenuLoggedOut() {
        host = AppHost.launch();
        assertTrue(currentScreen() instanceof MainMenuFragment);
        assertEquals("LOGIN", ((TextView) host.find("warriors_login_top_text")).getText().toString());
        assertEquals("ENTRAR", ((TextView) host.find("warriors_login_bottom_text")).getText().toString());
        assertEquals("30.04", ((TextView) host.find("warriors_version_text")).getText().toString());
        assertEquals(View.GONE, host.find("warriors_loading_overlay").getVisibility());
    }

    @Test
    public void menuButtonOpensSettingsAndItsExperimentalScreen() {
        host = AppHost.launch();
        host.step("warriors_menu_button");
        assertTrue(currentScreen() instanceof LauncherPreferenceFragment);

        RecyclerView list = ((PreferenceFragmentCompat) currentScreen()).getListView();
        // Clicks the first row of the settings list, which the test expects to lead to the
        // experimental screen; findViewHolderForAdapterPosition returns null for a row that is not
        // laid out, so the list must already be drawn here.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click's navigation is only checked after host.settle() returns.
        host.settle();
        assertTrue(currentScreen() instanceof LauncherPreferenceExperimentalFragment);
        assertTrue(((PreferenceFragmentCompat) currentScreen()).findPreference("warriors_optimizations") != null);
    }

    @Test
    public void configButtonOpensSettings() {
        host = AppHost.launch();
        host.step("config_button");
        assertTrue(currentScreen() instanceof LauncherPreferenceFragment);
    }

    @Test
    public void customControlsHideAButtonOfTheGameScreen() {
        launchLoggedIn("Controlador");
        host.step("joystick_button");
        assertTrue(host.top() instanceof CustomControlsActivity);
        LinearLayout boxes = (LinearLayout) ((android.view.ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the first content view is expected to be the chat button's box, so changing
        // the order of the boxes breaks this cast or the label check below.
        CheckBox chat = (CheckBox) boxes.getChildAt(1);
        assertEquals("Botão de chat", chat.getText().toString());
        // Clicking toggles the box, and the later visibility check expects this to hide the chat
        // button in the game screen.
        chat.performClick();
        host.step("back");

        // Sets the same value GameScreenTest uses to open the game screen, then settles so that
        // MainActivity is on top before its buttons are read.
        ExtraCore.setValue("launch_game", true);
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        // Only the clicked box has an effect: the chat button is gone while the command button
        // stays visible.
        assertEquals(View.GONE, host.find("chat_button").getVisibility());
        assertEquals(View.VISIBLE, host.find("command_button").getVisibility());
    }

    @Test
    public void linksOpenTheBrowser() {
        host = AppHost.launch();
        String[][] links = {
                {"home_button", "https://www.launcher.example/mobile"},
                {"discord_button", "https://discord.gg/example"},
                {"warn_2_button", "https://youtu.be/example"},
                {"warn_3_button", "https://discord.com/channels/000000000000000000/000000000000000000"}};
        // Each click must start one ACTION_VIEW intent with the listed address;
        // getNextStartedActivity takes that intent off the queue, so the next pass only sees its
        // own.
        for (String[] link : links) {
            host.find(link[0]).performClick();
            Intent intent = shadowOf(host.top()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        // The help link is reached through the edit-profile and register steps, and the launcher
        // activity must not be finishing after it opens the browser.
        host.step("edit_profile_button");
        host.step("login_button_register");
        host.find("register_help_link").performClick();
        assertEquals("https://www.launcher.example/mobile", shadowOf(host.top()).getNextStartedActivity().getDataString());
        assertFalse(host.top().isFinishing());
    }
}
