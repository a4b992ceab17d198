/*
 * Builds a preference screen from R.xml.settings and turns three of its entries into exits. Each
 * exit finishes the screen with its own result code, and the caller decides what follows.
 */
package com.jalrabex.android.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.jalrabex.android.R;

/**
 * The settings screen, built from R.xml.settings into the default shared preferences that Prefs
 * reads. The device entries close it with the result code that HomeScreenActivity acts on.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// Each key must exist in R.xml.settings, since findPreference returns null for an unknown
		// key.
		closeWithResult("devices.manage", HomeScreenActivity.REQUEST_MANAGE_DEVICES);
		closeWithResult("devices.scan", HomeScreenActivity.REQUEST_SCAN_DEVICES);
		closeWithResult("devices.type", HomeScreenActivity.REQUEST_CHANGE_DEVICE_TYPE);
	}

	private void closeWithResult(String key, final int resultCode) {
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setResult(resultCode);
				finish();
				// Returning true marks the click as handled, so the preference's own click action
				// does not run as well.
				return true;
			}
		});
	}
}
