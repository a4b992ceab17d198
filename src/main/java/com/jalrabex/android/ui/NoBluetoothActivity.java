/*
 * Shows the fixed no_bluetooth layout; the screen has no logic or state of its own.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.jalrabex.android.R;

/**
 * Shown instead of the app on a phone without a Bluetooth adapter.
 */
public class NoBluetoothActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_bluetooth);
	}
}
