/*
 * Runs the game on a TextureView surface and feeds it keyboard input. The surface callbacks drive
 * the runtime: it launches when a surface becomes available, using the nick and uuid from the
 * intent, and exits when the surface is destroyed. When the game ends, onGameExit records the
 * result and finishes the activity. A 1×1 view is the soft keyboard's target, and key events
 * reaching the activity become backspace, enter or characters for the game. The three on-screen
 * buttons are shown or hidden from CustomControlsActivity's stored choices; the chat and command
 * buttons open dialogs whose text goes to ChatSender.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import gamehost.GameRuntime;
import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.customcontrols.keyboard.CharacterSenderStrategy;
import net.telvira.pojavlaunch.customcontrols.keyboard.LwjglCharSender;
import net.telvira.pojavlaunch.instances.Instances;
import net.telvira.pojavlaunch.render.SurfaceCallback;
import net.telvira.pojavlaunch.render.TextureViewSurfaceProvider;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.WarriorsAnalytics;
import net.telvira.pojavlaunch.warriors.chatbutton.ChatButtonDialog;
import net.telvira.pojavlaunch.warriors.chatbutton.ChatChannel;
import net.telvira.pojavlaunch.warriors.chatbutton.ChatSender;
import net.telvira.pojavlaunch.warriors.cmdbutton.CommandButtonDialog;

/** The game screen: the game's surface, the keyboard into the game and the chat and command buttons. */
public class MainActivity extends AppCompatActivity {
    public static final String EXTRA_NICK = "nick";
    public static final String EXTRA_UUID = "uuid";

    /** Set while one of the app's dialogs is open, so that its typing does not reach the game. */
    public static volatile boolean appDialogActive;

    /**
     * Keyboard input goes through the strategy interface; this implementation is LwjglCharSender.
     */
    private final CharacterSenderStrategy mCharSender = new LwjglCharSender();
    private View mKeyboardTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Read once at creation; LauncherActivity fills these from the account file, and they are
        // null if the activity is started without them.
        String nick = getIntent().getStringExtra(EXTRA_NICK);
        String uuid = getIntent().getStringExtra(EXTRA_UUID);

        FrameLayout container = findViewById(R.id.game_surface_container);
        container.addView(new TextureViewSurfaceProvider().create(this, new SurfaceCallback() {
            @Override
            public void onSurfaceAvailable(Surface surface) {
                // Called for each new surface; launch receives onGameExit as the callback for when
                // the game ends.
                GameRuntime.launch(surface, StaticValues.VERSION, Instances.SHARED_DATA_DIRECTORY,
                        nick, uuid, MainActivity.this::onGameExit);
            }

            @Override
            public void onSurfaceDestroyed() {
                // Losing the surface ends the game rather than pausing it.
                GameRuntime.exit();
            }

            @Override
            public void onSurfaceResized() {
                GameRuntime.surfaceResized();
            }
        }));
        mKeyboardTarget = new KeyboardTarget(this);
        // Sized 1×1 pixels so the view can hold focus and receive input without covering the game.
        container.addView(mKeyboardTarget, 1, 1);

        // Visibility is read once per creation, so changes made in CustomControlsActivity apply
        // the next time this screen is created.
        for (int id : CustomControlsActivity.CONTROL_IDS) {
            findViewById(id).setVisibility(CustomControlsActivity.isShown(this, id) ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.chat_button).setOnClickListener(v -> ChatButtonDialog.show(this, ChatSender::send));
        // The command chosen in the dialog is turned into a command line and sent on the local
        // channel.
        findViewById(R.id.command_button).setOnClickListener(v -> CommandButtonDialog.show(this, null,
                command -> ChatSender.send(ChatChannel.LOCAL, CommandButtonDialog.commandLine(command))));
        findViewById(R.id.keyboard_button).setOnClickListener(v -> {
            // Focus comes first so that the input method binds to this view when showSoftInput is
            // called.
            mKeyboardTarget.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(mKeyboardTarget, InputMethodManager.SHOW_FORCED);
        });
    }

    /** Keys typed on the game screen go to the game. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down and ACTION_MULTIPLE events are consumed; key-up events fall through to
        // super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                mCharSender.sendBackspace();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                mCharSender.sendEnter();
                return true;
            }
            int c = event.getUnicodeChar();
            // getUnicodeChar returns 0 for keys without a character, such as arrows or shift, and
            // those go on to the default handling.
            if (c != 0) {
                mCharSender.sendChar((char) c);
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            // An ACTION_MULTIPLE event with characters carries a whole string at once; each char
            // is sent in order.
            for (char c : event.getCharacters().toCharArray()) mCharSender.sendChar(c);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Closing the game screen quits the game. */
    @Override
    public void onBackPressed() {
        // Back does not call finish here; the activity only finishes from onGameExit.
        GameRuntime.exit();
    }

    @Override
    protected void onDestroy() {
        // Several paths call exit: back, loss of the surface, and destroy.
        GameRuntime.exit();
        super.onDestroy();
    }

    private void onGameExit(int code, boolean isSignal) {
        // Called from the runtime's side, so finishing is moved onto the UI thread.
        runOnUiThread(() -> {
            WarriorsAnalytics.trackGameEnd(code, isSignal);
            // Skips finish when the activity is already closing, for example when exit came from
            // onDestroy.
            if (!isFinishing()) finish();
        });
    }

    /** The view the soft keyboard types into; with no text of its own, its keys arrive as key events. */
    private static class KeyboardTarget extends View {
        KeyboardTarget(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Returning true lets input methods treat this view as a text editor, so the soft
            // keyboard can attach to it.
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // TYPE_NULL with a non-editable BaseInputConnection makes the keyboard send key events
            // instead of composed text, and dispatchKeyEvent then handles them.
            outAttrs.inputType = InputType.TYPE_NULL;
            return new BaseInputConnection(this, false);
        }
    }
}
