/*
 * The framework persists each edited value to the default shared preferences, where the app's
 * other classes read it by key.
 */
package com.selrania.gpstrackergtsfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen over res/xml/preferences.xml.
 */
public class SetPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
