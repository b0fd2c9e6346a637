/*
 * Builds the Experimental settings screen by inflating the pref_experimental XML resource when the
 * fragment creates its preferences.
 */
package net.telvira.pojavlaunch.prefs.screens;

import android.os.Bundle;

import net.fenvetia.redewarriors.R;

/** A fragment that lists the Experimental settings */
public class LauncherPreferenceExperimentalFragment extends LauncherPreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle b, String str) {
        addPreferencesFromResource(R.xml.pref_experimental);
    }
}
