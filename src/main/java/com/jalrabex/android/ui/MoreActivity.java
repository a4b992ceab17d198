package com.jalrabex.android.ui;

import android.app.Activity;

public class MoreActivity extends Activity {
}
