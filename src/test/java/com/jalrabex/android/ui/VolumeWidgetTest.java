/*
 * Tests the volume widget CustomVolView and VolWidgetService under the WidgetHost shadow: widget
 * updates start the service, which draws the music and in-call bars and applies the plus and minus
 * buttons. setUp sets music to 5 and voice call to 3 so the bars start with known fill.
 * Robolectric records service starts without running them, so runVolWidgetService plays each
 * queued start in turn. Further cases cover the EULA gate, where a bar splits, and the EULA screen
 * acting as the widget's configure activity.
 */
package com.jalrabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import com.jalrabex.android.R;
import com.jalrabex.android.WidgetHost;
import com.jalrabex.android.core.Prefs;
import com.jalrabex.android.core.VolWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class VolumeWidgetTest {
	/**
	 * Bar fill and empty colours as opaque ARGB; the checks read single pixels on either side of
	 * the split.
	 */
	static final int BLUE = 0xFF1E88E5;
	static final int BLACK = 0xFF000000;
	private Application app;
	private AudioManager audio;
	private AppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		widgets = AppWidgetManager.getInstance(app);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
	}

	/** Runs each start of VolWidgetService that was asked for, as Android would. */
	private void runVolWidgetService() {
		Intent started;
		// Drains the queue, so starts requested while it runs are played as well.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(VolWidgetService.class.getName(), started.getComponent().getClassName());
			Robolectric.buildService(VolWidgetService.class, started).create().startCommand(0, 1);
		}
	}

	private static Bitmap bar(View widget, int id) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void updateDrawsBothBarsAndButtonsChangeTheirStreams() {
		new Prefs(app).setEulaAccepted(true);
		int id = shadowOf(widgets).createWidget(CustomVolView.class, R.layout.volwidget);
		runVolWidgetService();
		View widget = shadowOf(widgets).getViewFor(id);
		Bitmap media = bar(widget, R.id.VolMediaImg);
		// Music at 5 fills a third of the bar: the pixel just before width/3 is BLUE and the one
		// just after is BLACK.
		int third = media.getWidth() / 3;
		assertEquals(BLUE, media.getPixel(third - 1, 0));
		assertEquals(BLACK, media.getPixel(third + 1, 0));

		// Plus raises music from 5 to 6, so the pixel just past the old split turns blue.
		widget.findViewById(R.id.ImgBtnMediaPlus).performClick();
		runVolWidgetService();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(BLUE, bar(shadowOf(widgets).getViewFor(id), R.id.VolMediaImg).getPixel(third + 1, 0));
		// Robolectric's audio manager sets every stream when it adjusts one: compare with before
		int inCall = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		shadowOf(widgets).getViewFor(id).findViewById(R.id.ImgBtnIncallMinus).performClick();
		// The peek checks that the queued start names the voice-call stream in VOLSTREAM while
		// leaving it queued for runVolWidgetService.
		assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(app).peekNextStartedService().getIntExtra(CustomVolView.VOLSTREAM, -1));
		runVolWidgetService();
		assertEquals(inCall - 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void updateBeforeTheEulaStartsNothing() {
		// Before the EULA is accepted, creating the widget starts no service.
		shadowOf(widgets).createWidget(CustomVolView.class, R.layout.volwidget);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void imageBarSplitsAtThePercentage() {
		CustomVolView.updateVolWidget(app, widgets);
		Bitmap bar = CustomVolView.getImageBar(57);
		// For a 100-pixel bar, 57% splits at pixel 57: pixel 56 is BLUE and pixel 58 is BLACK; at
		// 0% even pixel 0 is BLACK.
		int split = bar.getWidth() * 57 / 100;
		assertEquals(BLUE, bar.getPixel(split - 1, 0));
		assertEquals(BLACK, bar.getPixel(split + 1, 0));
		assertEquals(BLACK, CustomVolView.getImageBar(0).getPixel(0, 0));
	}

	private static Intent configure(int id) {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	@Test
	public void eulaScreenConfiguresTheWidget() {
		// Accepting while configuring widget 7 returns RESULT_OK with id 7 in the result.
		JalraBexEulaActivity eula = Robolectric.buildActivity(JalraBexEulaActivity.class, configure(7)).setup().get();
		eula.onEulaAcceptButtonClick(null);
		assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
		assertEquals(7, shadowOf(eula).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// With the EULA already accepted, configuring widget 8 finishes at once with RESULT_OK.
		JalraBexEulaActivity again = Robolectric.buildActivity(JalraBexEulaActivity.class, configure(8)).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

		// After the flag is reset, both Decline and Back return RESULT_CANCELED.
		new Prefs(app).setEulaAccepted(false);
		JalraBexEulaActivity declined = Robolectric.buildActivity(JalraBexEulaActivity.class, configure(9)).setup().get();
		declined.onEulaDeclineButtonClick(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
		JalraBexEulaActivity back = Robolectric.buildActivity(JalraBexEulaActivity.class, configure(9)).setup().get();
		back.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}
}
