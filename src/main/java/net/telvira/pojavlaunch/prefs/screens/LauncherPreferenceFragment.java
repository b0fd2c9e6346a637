package net.telvira.pojavlaunch.prefs.screens;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import net.fenvetia.redewarriors.R;

/** The launcher's settings; its entries open the other settings screens. */
public class LauncherPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle b, String str) {
        addPreferencesFromResource(R.xml.pref_main);
    }
}
