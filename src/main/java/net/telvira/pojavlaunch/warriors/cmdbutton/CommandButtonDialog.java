/*
 * Shows the command dialog pinned to the top of the screen. It has a text box, a live preview of
 * the slash command, suggestion chips from `CommandSuggestionLoader` and Execute, Cancel and Close
 * buttons. Every edit updates the preview through `commandLine` and rebuilds the chips.
 * `fireExecute` closes the dialog and hands the trimmed text to the caller. The
 * `MainActivity.appDialogActive` flag is raised while the dialog is open.
 */
package net.telvira.pojavlaunch.warriors.cmdbutton;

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
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.MainActivity;

/**
 * Dialog do botao flutuante de comandos. Caixa de texto, previa do comando,
 * area de sugestoes e botao Executar.
 */
public class CommandButtonDialog {

    /**
     * Receives the trimmed text exactly as typed, with or without a leading slash. The normalized
     * form shown in the preview is what `commandLine` returns.
     */
    public interface OnExecute {
        void execute(String command);
    }

    /**
     * An optional `preset` pre-fills the box with the cursor at the end. It is set before the
     * TextWatcher is attached, so the preview and suggestions are computed once explicitly below.
     */
    public static Dialog show(Context ctx, String preset, OnExecute onExecute) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_command_button);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        // The window settings match the chat dialog: a full-width, top-aligned, dimmed window, the
        // keyboard shown on open, and no resize or pan when it appears.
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

        final EditText input              = d.findViewById(R.id.cmd_input);
        final TextView preview            = d.findViewById(R.id.cmd_preview);
        final HorizontalScrollView suggestionsScroll = d.findViewById(R.id.cmd_suggestions_scroll);
        final LinearLayout suggestionsContainer = d.findViewById(R.id.cmd_suggestions_container);
        final Button btnCancel            = d.findViewById(R.id.cmd_cancel);
        final Button btnExecute           = d.findViewById(R.id.cmd_execute);
        final ImageButton btnClose        = d.findViewById(R.id.cmd_close);

        // The GO action gives the keyboard a go key, which the editor-action listener maps to
        // execution.
        input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_ACTION_GO);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT);

        if (!TextUtils.isEmpty(preset)) {
            input.setText(preset);
            input.setSelection(input.getText().length());
        }

        // This initial render is needed because the watcher is attached only afterwards, so a
        // preset would otherwise show no preview or suggestions.
        updatePreview(preview, input.getText().toString());
        refreshSuggestions(ctx, input.getText().toString(), input,
            suggestionsScroll, suggestionsContainer, preview);

        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Each edit recomputes the preview and rebuilds the suggestion chips from the same
            // text.
            @Override public void afterTextChanged(Editable s) {
                String text = s.toString();
                updatePreview(preview, text);
                refreshSuggestions(ctx, text, input, suggestionsScroll, suggestionsContainer, preview);
            }
        };
        input.addTextChangedListener(watcher);

        // GO or DONE executes and consumes the action; other actions get default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                fireExecute(input, d, onExecute);
                return true;
            }
            return false;
        });

        Runnable dismiss = () -> {
            hideKeyboard(ctx, input);
            d.dismiss();
        };

        // Cancel and Close both hide the keyboard and dismiss without executing.
        btnCancel.setOnClickListener(v -> dismiss.run());
        btnClose.setOnClickListener(v -> dismiss.run());
        btnExecute.setOnClickListener(v -> fireExecute(input, d, onExecute));

        // The flag is raised before showing and cleared by the dismiss listener on every way out:
        // buttons, execute, back press or a tap outside.
        MainActivity.appDialogActive = true;
        d.setOnDismissListener(dialog -> MainActivity.appDialogActive = false);
        d.show();
        input.requestFocus();
        return d;
    }

    /**
     * Blank input does nothing and keeps the dialog open. "  /spawn  " is passed on as "/spawn",
     * and " spawn " as "spawn". The dialog is dismissed before the callback runs.
     */
    private static void fireExecute(EditText input, Dialog d, OnExecute onExecute) {
        String cmd = input.getText().toString().trim();
        if (cmd.isEmpty()) return;
        try { input.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }
        catch (Throwable ignored) {}
        hideKeyboard(input.getContext(), input);
        d.dismiss();
        onExecute.execute(cmd);
    }

    private static void updatePreview(TextView preview, String text) {
        preview.setText(commandLine(text));
    }

    /** The chat line that runs the command: the preview's text. */
    public static String commandLine(String text) {
        // The text is trimmed, one leading slash is removed, and the rest is trimmed again before
        // a single slash is put in front. For example, " / tp home " gives "/tp home", "tp" gives
        // "/tp", and null, "" or "/" give "/".
        String raw = text == null ? "" : text.trim();
        if (raw.startsWith("/")) raw = raw.substring(1).trim();
        return raw.isEmpty() ? "/" : "/" + raw;
    }

    private static void refreshSuggestions(Context ctx, String text, EditText input,
                                           HorizontalScrollView scroll,
                                           LinearLayout container, TextView preview) {
        // The filter returns an empty list for blank or slash-only text, which hides the
        // suggestion strip.
        List<CommandSuggestion> filtered = CommandSuggestionLoader.filter(ctx, text);
        container.removeAllViews();
        if (filtered.isEmpty()) {
            scroll.setVisibility(View.GONE);
            return;
        }
        scroll.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (final CommandSuggestion s : filtered) {
            View chip = inflater.inflate(R.layout.item_command_suggestion, container, false);
            TextView tvCmd = chip.findViewById(R.id.suggestion_command);
            // The chip shows the command with a slash in front. The accessibility description is
            // set only when the suggestion has a description.
            tvCmd.setText("/" + s.command);
            if (!TextUtils.isEmpty(s.description)) {
                chip.setContentDescription(s.command + ": " + s.description);
            }
            // A tap puts the bare command, without the slash, into the box. `setText` fires the
            // watcher, which rebuilds preview and chips. The preview is also set directly, and the
            // strip is scrolled back to its start.
            chip.setOnClickListener(v -> {
                input.setText(s.command);
                input.setSelection(input.getText().length());
                updatePreview(preview, s.command);
                scroll.scrollTo(0, 0);
            });
            container.addView(chip);
        }
        // The scroll reset is posted so it runs after the new chips have been laid out.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    /**
     * Any error from the input method service is swallowed.
     */
    private static void hideKeyboard(Context ctx, View focusView) {
        try {
            InputMethodManager imm = (InputMethodManager)
                ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }
}
