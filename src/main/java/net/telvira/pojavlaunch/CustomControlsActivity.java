/*
 * Lets the player choose which of the game screen's three buttons are visible. It stores one
 * boolean per button in a private preferences file, keyed by the button's resource entry name. The
 * screen is built in code as a column: a title, one checkbox per button and a done button. Each
 * checkbox writes its value as soon as it changes. MainActivity reads the same values through
 * isShown when it creates the game screen, so a change applies the next time that screen is
 * created.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.fenvetia.redewarriors.R;

/** Arranges the game screen's on-screen buttons: which of them show. */
public class CustomControlsActivity extends AppCompatActivity {
    /**
     * Package-visible so MainActivity can iterate it; it must stay index-aligned with
     * CONTROL_NAMES.
     */
    static final int[] CONTROL_IDS = {R.id.chat_button, R.id.command_button, R.id.keyboard_button};
    private static final String[] CONTROL_NAMES = {"Botão de chat", "Botão de comandos", "Botão de teclado"};
    private static final String PREFS = "custom_controls";

    /** Whether the game screen shows that button; every button shows until it is turned off here. */
    static boolean isShown(Context ctx, int controlId) {
        // The key is the resource entry name rather than the int id, so a stored choice follows
        // the name in the layout. A missing key defaults to true.
        return prefs(ctx).getBoolean(ctx.getResources().getResourceEntryName(controlId), true);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; for example, 48 px at density 3.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("CONTROLES NA TELA DO JOGO");
        title.setTextColor(getResources().getColor(R.color.warriors_text, getTheme()));
        layout.addView(title);
        for (int i = 0; i < CONTROL_IDS.length; i++) {
            String key = getResources().getResourceEntryName(CONTROL_IDS[i]);
            CheckBox box = new CheckBox(this);
            box.setText(CONTROL_NAMES[i]);
            box.setTextColor(getResources().getColor(R.color.warriors_text, getTheme()));
            box.setChecked(isShown(this, CONTROL_IDS[i]));
            // The key is captured per iteration, so each box writes only its own button's entry;
            // apply saves without blocking the UI thread.
            box.setOnCheckedChangeListener((b, checked) -> prefs(this).edit().putBoolean(key, checked).apply());
            layout.addView(box);
        }
        Button done = new Button(this);
        done.setText("PRONTO");
        done.setOnClickListener(v -> finish());
        layout.addView(done);
        setContentView(layout);
    }
}
