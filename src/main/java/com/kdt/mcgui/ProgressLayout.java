/*
 * A view that listens to ProgressKeeper while it is attached to a window and shows the latest
 * progress of tasks whose key was registered through observe. Updates for other keys are dropped
 * on the calling thread. Accepted updates are posted to the UI thread. There a non-negative
 * percent shows the text as "message - N%" together with the bar, and a negative percent
 * unregisters the key and hides the view if that key was the one on display. The set of observed
 * keys is static, so every instance shares it, and a key must be added before its task reports.
 */
package com.kdt.mcgui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;

/** Shows the text and percent of the observed tasks while they run; hidden when none runs. */
public class ProgressLayout extends LinearLayout implements ProgressKeeper.ProgressListener {
    /**
     * Static and concurrent because observe is static and callable from any thread, while
     * membership is checked on whichever thread submits progress.
     */
    private static final Set<String> sObserved = ConcurrentHashMap.newKeySet();

    private final ProgressBar mBar;
    private final TextView mText;
    /**
     * Key of the task currently on display, or null while hidden; it is only read and written
     * inside runnables posted to the UI thread.
     */
    private String mShownKey;

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Percent values map one to one onto a 0..100 bar.
        mBar.setMax(100);
        addView(mText);
        addView(mBar);
        // Stays hidden until the first update for an observed key arrives.
        setVisibility(GONE);
    }

    /** Makes the displays show that task's progress. */
    public static void observe(String key) {
        sObserved.add(key);
    }

    /** Ends that task. */
    public static void clearProgress(String key) {
        // Passes -1 as both percent and string resource; the negative percent is what removes the
        // task in ProgressKeeper and hides it in onProgressUpdated.
        ProgressKeeper.submitProgress(key, -1, -1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach means ProgressKeeper holds the view
        // only while it is on screen.
        ProgressKeeper.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ProgressKeeper.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onProgressUpdated(String key, int percent, int stringRes, Object... args) {
        // Once an end update has been processed, the key is no longer observed, so a later run of
        // the same task must call observe again to be shown.
        if (!sObserved.contains(key)) return;
        // Listeners are called on the submitting thread, so all view changes go through post.
        post(() -> {
            if (percent < 0) {
                sObserved.remove(key);
                // Ending a task that is not the one displayed leaves the view alone: with A and B
                // observed and B shown, A ending keeps B visible.
                if (key.equals(mShownKey)) {
                    mShownKey = null;
                    setVisibility(View.GONE);
                }
                return;
            }
            // The most recent update wins, so with two running tasks the view shows whichever
            // reported last.
            mShownKey = key;
            // stringRes is formatted with args; a format string such as "%s" with args {"x"} and
            // percent 40 yields "x - 40%".
            mText.setText(getContext().getString(stringRes, args) + " - " + percent + "%");
            mBar.setProgress(percent);
            setVisibility(View.VISIBLE);
        });
    }
}
