package com.kdt.mcgui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** The menu's version picker; the launcher plays a single version, so it stays hidden. */
public class mcVersionSpinner extends Spinner {
    public mcVersionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
