/*
 * Shows the bundled EULA page and stores the user's choice in Prefs. It runs in two modes.
 * Launched as an app widget's configuration step, with a widget id extra, it returns RESULT_OK
 * with that id or RESULT_CANCELED. Launched normally, it reports RESULT_NONE, RESULT_ACCEPTED or
 * RESULT_DECLINED. In widget mode an EULA that is already accepted makes it finish at once with
 * RESULT_OK.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.jalrabex.android.R;
import com.jalrabex.android.core.JalraBexApp;
import com.jalrabex.android.core.Prefs;

public class JalraBexEulaActivity extends Activity {

	protected Prefs prefs;
	private ViewGroup eulaHeader;
	private WebView eulaBody;
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * These custom codes start at RESULT_FIRST_USER so they cannot clash with RESULT_OK or
	 * RESULT_CANCELED.
	 */
	protected static final int RESULT_NONE = RESULT_FIRST_USER;

	protected static final int RESULT_DECLINED = RESULT_FIRST_USER + 1;

	protected static final int RESULT_ACCEPTED = RESULT_FIRST_USER + 2;

	@Override
	public void onBackPressed() {
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_DECLINED);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.jalrabex_eula);

		eulaHeader = (ViewGroup) findViewById(R.id.vgJalraBexEulaHeader);
		JalraBexApp.createGradientText(getResources(), eulaHeader, R.id.vJalraBexEulaTitleText, R.string.eula_title_text);

		eulaBody = (WebView) findViewById(R.id.vJalraBexEulaBodyWebView);

		eulaBody.loadUrl("file:///android_asset/android_app_eula.htm");

		// see if this activity was started via an appwidget's configuration
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			prefs = new Prefs(this);
			if (prefs.isEulaAccepted()) {
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			} else {
				// This result holds until the user chooses, so leaving without a choice cancels
				// the widget setup.
				setResult(RESULT_CANCELED);
			}
		} else {
			setResult(RESULT_NONE);
		}
	}

	public void onEulaAcceptButtonClick(View v) {
		prefs = new Prefs(this);
		prefs.setEulaAccepted(true);

		AudioManager mgr = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// The volumes are doubles so the ratio is not cut down by integer division. Example: a
		// maximum of 15 and a current volume of 3 give 0.2, which is below 0.25, so the volume is
		// raised to ceil(3.75) = 4.
		double mediaVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		double mediaVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if ((mediaVolume / mediaVolumeMax) < 0.25) {
			mgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(0.25 * mediaVolumeMax), 0);
		}

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
		} else {
			setResult(RESULT_ACCEPTED);
		}

		finish();
	}

	public void onEulaDeclineButtonClick(View v) {
		prefs = new Prefs(this);
		// Writes false explicitly, which replaces any earlier acceptance.
		prefs.setEulaAccepted(false);

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_DECLINED);
		}

		finish();
	}
}
