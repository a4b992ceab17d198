package com.jalrabex.android.ui;

import android.app.Activity;

public class SettingsActivity extends Activity {
}
