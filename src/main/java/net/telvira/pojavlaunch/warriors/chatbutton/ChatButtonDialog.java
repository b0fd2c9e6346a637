/*
 * Shows the chat dialog pinned to the top of the screen, where the user types a message, picks the
 * Global or Local channel and reuses earlier messages from the history chips. `show` builds the
 * dialog, wires every listener and returns it already visible. Sending goes through `fireSend`,
 * which saves the message with `ChatHistoryStore`, closes the dialog and only then hands channel
 * and text to the caller. Each edit of the text box re-filters the history chips through
 * `ChatHistoryStore.filter`. The static `MainActivity.appDialogActive` flag is raised while the
 * dialog is open.
 */
package net.telvira.pojavlaunch.warriors.chatbutton;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.MainActivity;

/**
 * Dialog do botao flutuante de chat. Caixa de texto + seletor de canal
 * (Global/Local) + historico das mensagens enviadas.
 */
public class ChatButtonDialog {

    /**
     * Called at most once per dialog, after the dialog is dismissed, with the channel selected at
     * that moment and the trimmed, non-empty message.
     */
    public interface OnSend {
        void send(ChatChannel channel, String message);
    }

    /**
     * The returned dialog is already showing; keep it to dismiss it from outside.
     */
    public static Dialog show(Context ctx, OnSend onSend) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_chat_button);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        // The transparent background lets the layout draw its own frame. The full-width,
        // top-aligned window with a 0.45 dim sits at the top of the screen. The soft input mode
        // asks for the keyboard on open, and ADJUST_NOTHING stops the window from being resized or
        // panned when the keyboard appears.
        final Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.45f;
            lp.gravity = Gravity.TOP;
            lp.y = 0;
            w.setAttributes(lp);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        final EditText input          = d.findViewById(R.id.chat_input);
        final Button   btnSend        = d.findViewById(R.id.chat_send);
        final ImageButton btnClose    = d.findViewById(R.id.chat_close);
        final LinearLayout historyRow = d.findViewById(R.id.chat_history_row);
        final LinearLayout historyContainer = d.findViewById(R.id.chat_history_container);
        final ImageButton btnClearHistory = d.findViewById(R.id.chat_history_clear);

        // Canal padrao: GLOBAL.
        final TextView btnGlobal      = d.findViewById(R.id.chat_toggle_global);
        final TextView btnLocal       = d.findViewById(R.id.chat_toggle_local);
        final TextView toggleHint     = d.findViewById(R.id.chat_toggle_hint);
        // A one-element array lets the click lambdas change the channel, because captured locals
        // must be effectively final. It starts at GLOBAL.
        final ChatChannel[] currentChannel = new ChatChannel[] { ChatChannel.GLOBAL };

        // The runnable reads `currentChannel[0]` each time it runs. Running it once here makes the
        // toggles and hint match the default before any tap.
        final Runnable refreshHintAndToggle = () -> updateChannelUi(ctx,
            currentChannel[0], btnGlobal, btnLocal, toggleHint);
        refreshHintAndToggle.run();

        btnGlobal.setOnClickListener(v -> {
            currentChannel[0] = ChatChannel.GLOBAL;
            refreshHintAndToggle.run();
        });
        btnLocal.setOnClickListener(v -> {
            currentChannel[0] = ChatChannel.LOCAL;
            refreshHintAndToggle.run();
        });

        // Enter na caixa envia.
        input.setImeOptions(input.getImeOptions()
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_ACTION_SEND);
        // Together with the IME_ACTION_SEND flag set just above, this gives a single-line text
        // keyboard with a send key and sentence capitalization. The editor-action listener below
        // handles that key.
        input.setRawInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // The first render uses the full stored history, up to 20 chips. After that, every edit
        // goes through the filter, which caps the list at 8.
        refreshHistory(ctx, input, historyRow, historyContainer);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int aft) { }
            @Override public void onTextChanged(CharSequence s, int start, int b, int c) { }
            // This runs on every change, including the `setText` done by a chip tap. Chips are cut
            // down to messages that contain the current text, and empty text shows the 8 most
            // recent.
            @Override public void afterTextChanged(Editable s) {
                refreshHistoryFiltered(ctx, s.toString(), input, historyRow, historyContainer);
            }
        });

        // Both SEND and DONE trigger a send. Returning true consumes the action, and any other
        // action falls through to the default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                fireSend(ctx, input, d, onSend, currentChannel[0]);
                return true;
            }
            return false;
        });

        // The keyboard is hidden before dismissal, while the input is still attached and has a
        // window token.
        Runnable dismiss = () -> {
            hideKeyboard(ctx, input);
            d.dismiss();
        };

        btnClose.setOnClickListener(v -> dismiss.run());
        btnSend.setOnClickListener(v -> fireSend(ctx, input, d, onSend, currentChannel[0]));
        // After the store is cleared, re-rendering gets an empty list and hides the whole history
        // row.
        btnClearHistory.setOnClickListener(v -> {
            ChatHistoryStore.clear(ctx);
            refreshHistory(ctx, input, historyRow, historyContainer);
        });

        // The flag is raised before showing. The dismiss listener clears it on every way out:
        // close button, send, back press or a tap outside.
        MainActivity.appDialogActive = true;
        d.setOnDismissListener(dialog -> MainActivity.appDialogActive = false);
        d.show();
        // Focus is requested after `show` so the visible-keyboard soft input mode has a focused
        // editor to attach to.
        input.requestFocus();
        return d;
    }

    /**
     * Text that is blank or only whitespace does nothing and leaves the dialog open; "  oi  " is
     * sent as "oi". The order is: save to history, hide the keyboard, dismiss, then call back. So
     * the message is stored even if the callback throws.
     */
    private static void fireSend(Context ctx, EditText input, Dialog d,
                                 OnSend onSend, ChatChannel channel) {
        String msg = input.getText().toString().trim();
        if (msg.isEmpty()) return;
        // A haptic failure is ignored so the send still goes through.
        try { input.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }
        catch (Throwable ignored) {}
        ChatHistoryStore.push(ctx, msg);
        hideKeyboard(input.getContext(), input);
        d.dismiss();
        onSend.send(channel, msg);
    }

    /**
     * Exactly one toggle gets the active background and white text. The other gets the inactive
     * background and the fixed ARGB text color. The hint tells where the message will go.
     */
    private static void updateChannelUi(Context ctx, ChatChannel selected,
                                        TextView btnGlobal, TextView btnLocal,
                                        TextView hint) {
        final boolean isGlobal = selected == ChatChannel.GLOBAL;
        btnGlobal.setBackgroundResource(isGlobal
            ? R.drawable.bg_chat_toggle_active
            : R.drawable.bg_chat_toggle_inactive);
        btnGlobal.setTextColor(isGlobal ? Color.WHITE : 0xFF4AC8FF);

        btnLocal.setBackgroundResource(isGlobal
            ? R.drawable.bg_chat_toggle_inactive
            : R.drawable.bg_chat_toggle_active);
        btnLocal.setTextColor(isGlobal ? 0xFF4AC8FF : Color.WHITE);
        hint.setText(isGlobal
            ? "Vai pro chat de todo o servidor (/g)"
            : "Só quem está perto vê (chat local)");
    }

    // -------------------- historico --------------------

    private static void refreshHistory(Context ctx, EditText input,
                                       LinearLayout row, LinearLayout container) {
        // Renders the whole persisted history, in most-recent-first order.
        renderChips(ctx, ChatHistoryStore.load(ctx), input, row, container);
    }

    /**
     * Despite the parameter name, `ChatHistoryStore.filter` matches the text anywhere in a
     * message, ignoring case, and returns at most 8.
     */
    private static void refreshHistoryFiltered(Context ctx, String prefix,
                                               EditText input, LinearLayout row,
                                               LinearLayout container) {
        renderChips(ctx, ChatHistoryStore.filter(ctx, prefix), input, row, container);
    }

    private static void renderChips(Context ctx, List<String> messages,
                                    EditText input, LinearLayout row,
                                    LinearLayout container) {
        // Old chips are removed first, so repeated renders replace the chips instead of adding to
        // them. A null or empty list hides the row entirely.
        container.removeAllViews();
        if (messages == null || messages.isEmpty()) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (final String msg : messages) {
            // Empty stored entries get no chip.
            if (TextUtils.isEmpty(msg)) continue;
            View chip = inflater.inflate(R.layout.item_chat_history, container, false);
            TextView tv = chip.findViewById(R.id.chat_history_text);
            tv.setText(msg);
            chip.setContentDescription(msg);
            // A tap copies the message into the box with the cursor at the end. This fires the
            // TextWatcher, which re-filters the chips against that message.
            chip.setOnClickListener(v -> {
                input.setText(msg);
                input.setSelection(input.getText().length());
            });
            container.addView(chip);
        }
    }

    /**
     * Any error from the input method service is swallowed, so closing never fails because of the
     * keyboard.
     */
    private static void hideKeyboard(Context ctx, View focusView) {
        try {
            InputMethodManager imm = (InputMethodManager)
                ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }
}
