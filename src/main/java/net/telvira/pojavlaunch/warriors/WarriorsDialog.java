/*
 * Builds and shows a styled message dialog through a fluent builder. Setter calls collect the
 * title, message, button labels, callbacks and cancelability. show() inflates the layout, sizes
 * the window to fit the screen, hides an empty title or message, and wires each button to dismiss
 * the dialog before running its callback.
 */
package net.telvira.pojavlaunch.warriors;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.fenvetia.redewarriors.R;

public final class WarriorsDialog {

    private final Context ctx;
    /**
     * Null inputs become empty strings, so TextUtils.isEmpty in show() hides the matching view.
     */
    private CharSequence title = "", message = "";
    /**
     * The positive button defaults to "OK". A null negative label keeps the negative button
     * unwired and not made visible.
     */
    private CharSequence positiveText = "OK", negativeText = null;
    private Action onPositive = null, onNegative = null;
    private boolean cancelable = true;

    public interface Action { void run(); }

    private WarriorsDialog(Context context) { ctx = context; }
    public static WarriorsDialog with(Context c) { return new WarriorsDialog(c); }

    public WarriorsDialog title(CharSequence t)   { this.title = (t == null ? "" : t); return this; }
    public WarriorsDialog message(CharSequence m) { this.message = (m == null ? "" : m); return this; }
    /**
     * A null action is allowed; the button then only dismisses.
     */
    public WarriorsDialog positive(CharSequence t, Action a) { this.positiveText = t; this.onPositive = a; return this; }
    public WarriorsDialog negative(CharSequence t, Action a) { this.negativeText = t; this.onNegative = a; return this; }
    public WarriorsDialog cancelable(boolean b) { this.cancelable = b; return this; }

    public Dialog show() {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_warriors_message);
        // The same flag controls both back-button and outside-touch dismissal.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
            // Caps the width at 480 dp. On a 1080 px screen with density 2.75, the cap is 1320 px
            // and 88% of the screen is 950 px, so 950 is used.
            int maxW = (int)(480 * ctx.getResources().getDisplayMetrics().density);
            int targetW = (int)(screenW * 0.88f);
            lp.width = Math.min(targetW, maxW);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
            w.getAttributes().dimAmount = 0.65f;
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        TextView tvTitle = dialog.findViewById(R.id.warriors_dialog_title);
        TextView tvMessage = dialog.findViewById(R.id.warriors_dialog_message);
        Button btnPositive = dialog.findViewById(R.id.warriors_dialog_positive);
        Button btnNegative = dialog.findViewById(R.id.warriors_dialog_negative);

        if (TextUtils.isEmpty(title)) tvTitle.setVisibility(View.GONE);
        else tvTitle.setText(title);

        if (TextUtils.isEmpty(message)) tvMessage.setVisibility(View.GONE);
        else tvMessage.setText(message);

        btnPositive.setText(positiveText);

        // Dismissing before the callback lets the callback open another dialog without this one
        // still on screen.
        btnPositive.setOnClickListener(v -> {
            dialog.dismiss();
            if (onPositive != null) onPositive.run();
        });

        // The negative button is made visible only here, so its resting visibility comes from the
        // layout.
        if (negativeText != null) {
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setText(negativeText);
            btnNegative.setOnClickListener(v -> {
                dialog.dismiss();
                if (onNegative != null) onNegative.run();
            });
        }

        dialog.show();
        // The returned Dialog lets callers dismiss it themselves.
        return dialog;
    }
}
