/*
 * Checks the game screen that the launcher opens for a logged-in player: the launch line of the
 * game runtime, key and text input, the chat and command buttons, the analytics of one session,
 * and the chat history and command suggestion rules. Game behaviour is observed through the lines
 * printed with a [game] prefix, captured by output(), and through the analytics events AppHost
 * collects. Tests that play begin with startGame, which is what puts MainActivity on top, so it
 * must come before any game-screen step.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.warriors.chatbutton.ChatHistoryStore;
import net.telvira.pojavlaunch.warriors.cmdbutton.CommandSuggestion;
import net.telvira.pojavlaunch.warriors.cmdbutton.CommandSuggestionLoader;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standins.AppHost;

public class GameScreenTest extends AppTestCase {
    /** Play's last step, for a logged-in player: the launcher starts the game screen. */
    private String startGame(String nick) {
        launchLoggedIn(nick);
        // Setting launch_game is what opens the game screen; the output of the wait step is
        // returned so a test can look for the launch line.
        ExtraCore.setValue("launch_game", true);
        String output = output("wait");
        assertTrue(host.top() instanceof MainActivity);
        return output;
    }

    /**
     * Counts collected analytics events by their event_type field; every event is expected to
     * carry that field, since one without it fails here.
     */
    private long events(String type) {
        return AppHost.analytics.events.stream().filter(e -> e.get("event_type").getAsString().equals(type)).count();
    }

    @Test
    public void theGameStartsForTheNickAndVersion() {
        String output = startGame("Lancador");
        // The UUID is the offline one derived from the nick, so the expected line is built with
        // the same function instead of a fixed string.
        assertTrue(output.contains("[game] launching 1.7.10-Forge10.13.4.1614-1.7.10 for Lancador ("
                + AuthApiClient.nameToOfflineUUID("Lancador") + ") in " + Tools.DIR_GAME_NEW));
    }

    @Test
    public void typingReachesTheGameButNotWhileADialogIsOpen() {
        startGame("Digitador");
        String output = output("type:hi", "enter");
        // Each typed character arrives as its own char line and enter as key 257, in that order.
        assertTrue(output.contains("[game] char 'h'\n[game] char 'i'\n[game] key 257"));

        host.step("chat_button");
        output = output("wait");
        // With the chat dialog open, key events sent to the activity must not reach the game, so
        // the output of both waits taken together has to be empty.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", output + output("wait"));
    }

    @Test
    public void theChatButtonSendsOnTheChannelAndKeepsTheHistory() {
        startGame("Conversador");
        host.step("chat_button");
        // Input of only spaces sends nothing and keeps the dialog open.
        host.step("chat_input=   ");
        assertEquals("", output("chat_send"));
        assertNotNull(AppHost.dialog());

        host.step("chat_input=  olá ");
        // By default the message goes trimmed with a /g prefix; after chat_toggle_local it goes as
        // typed, without the prefix.
        assertTrue(output("chat_send").contains("[game] chat: /g olá\n"));
        host.step("chat_button");
        host.step("chat_toggle_local");
        host.step("chat_input=bom dia");
        assertTrue(output("chat_send").contains("[game] chat: bom dia\n"));

        host.step("chat_button");
        // The newest message is the first row; typing filters the rows, so "OL" keeps only "olá"
        // and "xyz" matches nothing, which hides the whole history row.
        LinearLayout history = (LinearLayout) host.find("chat_history_container");
        assertEquals("bom dia", ((TextView) history.getChildAt(0).findViewById(net.fenvetia.redewarriors.R.id.chat_history_text)).getText().toString());
        assertEquals(2, history.getChildCount());
        host.step("chat_input=OL");
        assertEquals(1, history.getChildCount());
        host.step("chat_input=xyz");
        assertEquals(View.GONE, host.find("chat_history_row").getVisibility());
    }

    @Test
    public void theCommandButtonSuggestsAndSendsOneSlash() {
        startGame("Comandante");
        host.step("command_button");
        host.step("cmd_input=tp");
        LinearLayout suggestions = (LinearLayout) host.find("cmd_suggestions_container");
        // Typing "tp" shows four suggestions and a preview with one slash added in front.
        assertEquals(4, suggestions.getChildCount());
        assertEquals("/tp", ((TextView) host.find("cmd_preview")).getText().toString());
        assertTrue(output("cmd_execute").contains("[game] chat: /tp\n"));

        host.step("command_button");
        host.step("cmd_input=/ tpa");
        // A slash followed by spaces is dropped before sending, so "/ tpa" reaches the game as
        // "/tpa" with exactly one slash.
        assertTrue(output("cmd_execute").contains("[game] chat: /tpa\n"));
    }

    @Test
    public void theGameStartIsRecordedOnceAndItsEndOnClosing() {
        // Events and logs are cleared first so that the counts below cover only this session.
        AppHost.analytics.events.clear();
        ShadowLog.clear();
        startGame("Sessao");
        TextureView surface = (TextureView) ((FrameLayout) host.find("game_surface_container")).getChildAt(0);
        // A frame update on the game's TextureView triggers the game_start event; awaitEvent waits
        // for it before the Firebase log line is checked.
        surface.getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(false));
        AnalyticsTest.awaitEvent("game_start");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("minecraft_launched")));

        // Back ends the game with code 0 and returns to the launcher, which records game_end with
        // a duration; game_start must still be counted once and no crash recorded.
        String output = output("back");
        assertTrue(output.contains("[game] exited with code 0"));
        assertTrue(host.top() instanceof LauncherActivity);
        assertTrue(AnalyticsTest.awaitEvent("game_end").getAsJsonObject("extras").has("duration_seconds"));
        assertEquals(1, events("game_start"));
        assertEquals(0, events("crash"));
    }

    @Test
    public void historyKeepsTwentyWithoutRepeats() {
        // After 25 messages and a repeat of "msg 10" the history keeps 20: the repeat moves to the
        // front instead of adding a copy, and an empty filter returns at most 8.
        for (int i = 0; i < 25; i++) ChatHistoryStore.push(app(), "msg " + i);
        ChatHistoryStore.push(app(), "msg 10");
        List<String> history = ChatHistoryStore.load(app());
        assertEquals(20, history.size());
        assertEquals("msg 10", history.get(0));
        assertEquals(1, history.stream().filter("msg 10"::equals).count());
        assertEquals(8, ChatHistoryStore.filter(app(), "").size());
    }

    @Test
    public void suggestionsPutPrefixesFirstAndStopAtEight() {
        // "/TP " must match without regard to the slash, case or trailing space; for "a" the one
        // prefix match "ajuda" comes first and matches elsewhere follow, 8 at most; a lone slash
        // gives none.
        List<CommandSuggestion> tp = CommandSuggestionLoader.filter(app(), "/TP ");
        assertTrue(tp.stream().allMatch(s -> s.command.startsWith("tp")));
        List<CommandSuggestion> a = CommandSuggestionLoader.filter(app(), "a");
        assertEquals(8, a.size());
        assertEquals("ajuda", a.get(0).command);
        assertFalse(a.get(1).command.startsWith("a"));
        assertTrue(CommandSuggestionLoader.filter(app(), "/").isEmpty());
    }
}
