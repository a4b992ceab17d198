/*
 * Home-screen widget provider that shows media and in-call volume as bar images and sends button
 * taps to VolWidgetService. onEnabled starts a repeating handler loop that sends a REFRESHVIEW
 * start request to the service every five seconds, and onDisabled stops that loop. updateVolWidget
 * builds the RemoteViews, wiring four pending intents that each carry an action and a stream id,
 * then drawing both volume bars. The static currentContext, refreshHandler and refreshThread are
 * shared across calls, and getImageBar reads currentContext, so updateVolWidget or onEnabled must
 * run before it.
 */
package com.jalrabex.android.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.RemoteViews;

import com.jalrabex.android.R;
import com.jalrabex.android.core.Prefs;
import com.jalrabex.android.core.VolWidgetService;

public class CustomVolView extends AppWidgetProvider {
	private static final String LOG_TAG = CustomVolView.class.getSimpleName();
	
	public static int widgetCount = 0;
	
	private final long LOOP_INTERVAL = 5000;
	
	public final static String INCREMENTMEDIA = "IncrementMedia";
	public final static String DECREMENTMEDIA = "DecrementMedia";
	public final static String INCREMENTINCALL = "IncrementInCall";
	public final static String DECREMENTINCALL = "DecrementInCall";
	public final static String VOLSTREAM = "VolStreamID";
	public final static String REFRESHVIEW = "RefreshView";
	
	private static Runnable refreshThread = null;
	private static Handler refreshHandler = null;
	private static Context currentContext = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
				int[] appWidgetIds) {

		// The service is started only once the EULA is accepted; otherwise this update only defers
		// to the superclass.
		Prefs prefs = new Prefs(context);
		if (prefs.isEulaAccepted()) {
			Intent intentCustomVolView = new Intent(context, VolWidgetService.class);
			context.startService(intentCustomVolView);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

	@Override
	public void onEnabled(Context context) {
		currentContext=context;
		// The handler is created once, on the thread of the first onEnabled call, and is reused by
		// every later loop.
		if (refreshHandler==null) {
			refreshHandler = new Handler();
		}
		// This guard stops a second loop from being posted when onEnabled runs again while one is
		// already scheduled.
		if (refreshThread==null) {
			refreshThread = new Runnable() {
				@Override
				public void run()
				{
					Intent refreshIntent = new Intent(currentContext, VolWidgetService.class);
					refreshIntent.setAction(REFRESHVIEW);
					currentContext.startService(refreshIntent);
					// The runnable reposts itself, so the loop keeps running until onDisabled
					// removes it.
					refreshHandler.postDelayed(refreshThread, LOOP_INTERVAL);
				}
			};
			refreshHandler.postDelayed(refreshThread, LOOP_INTERVAL);
		}
		super.onEnabled(context);
	}

	@Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
    	int N = appWidgetIds.length;
		Intent intentCustomVolView = new Intent(context, VolWidgetService.class);
		context.startService(intentCustomVolView);
        for (int i=0; i<N; i++)
        {
            context.stopService(intentCustomVolView);

        }
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context)
    {
		// Stops the refresh loop and drops the runnable, so a later onEnabled starts it again.
		if (refreshHandler!=null && refreshThread!=null) {
			refreshHandler.removeCallbacks(refreshThread);
			refreshThread = null;
		}
    	super.onDisabled(context);
    }

	public static RemoteViews updateVolWidget(Context context,AppWidgetManager appWidgetManager) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.volwidget);

		Intent incrementIntentMedia = new Intent(context, VolWidgetService.class);
		incrementIntentMedia.setAction(INCREMENTMEDIA);
		incrementIntentMedia.putExtra(VOLSTREAM, AudioManager.STREAM_MUSIC);
		// All four pending intents use request code 0, but their actions differ, so the system
		// keeps them as separate pending intents.
		PendingIntent pendingIncMediaIntent = PendingIntent.getService(context, 0, incrementIntentMedia, 0);
		updateViews.setOnClickPendingIntent(R.id.ImgBtnMediaPlus, pendingIncMediaIntent);

		Intent decrementIntentMedia = new Intent(context, VolWidgetService.class);
		decrementIntentMedia.setAction(DECREMENTMEDIA);
		decrementIntentMedia.putExtra(VOLSTREAM, AudioManager.STREAM_MUSIC);
		PendingIntent pendingDecMediaIntent = PendingIntent.getService(context, 0, decrementIntentMedia, 0);
		updateViews.setOnClickPendingIntent(R.id.ImgBtnMediaMinus, pendingDecMediaIntent);


		Intent incrementIntentIncall = new Intent(context, VolWidgetService.class);
		incrementIntentIncall.setAction(INCREMENTINCALL);
		incrementIntentIncall.putExtra(VOLSTREAM, AudioManager.STREAM_VOICE_CALL);
		PendingIntent pendingIncIncallIntent = PendingIntent.getService(context, 0, incrementIntentIncall, 0);
		updateViews.setOnClickPendingIntent(R.id.ImgBtnIncallPlus, pendingIncIncallIntent);

		Intent decrementIntentIncall = new Intent(context, VolWidgetService.class);
		decrementIntentIncall.setAction(DECREMENTINCALL);
		decrementIntentIncall.putExtra(VOLSTREAM, AudioManager.STREAM_VOICE_CALL);
		PendingIntent pendingDecIncallIntent = PendingIntent.getService(context, 0, decrementIntentIncall, 0);
		updateViews.setOnClickPendingIntent(R.id.ImgBtnIncallMinus, pendingDecIncallIntent);
				
        AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        
        // Set before the bars are drawn, because getImageBar loads its bitmaps through this
        // context.
        currentContext=context;
        
        setupInCallVolume(mgr, updateViews);
		setupMediaVolume(mgr, updateViews);
		return updateViews;
    	}

	private static void setupInCallVolume(AudioManager mgr, RemoteViews updateViews) {

		int maxInCallVolume=mgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // The value is multiplied before dividing so integer math keeps the percentage, e.g.
        // volume 3 of max 7 gives 300/7 = 42. If it divided first, 3/7 would give 0. A maximum of
        // 0 would throw ArithmeticException.
        int incallVolume = 100*mgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL)/maxInCallVolume;

        updateViews.setImageViewBitmap( R.id.VolIncallImg, getImageBar(incallVolume));
        
	}
	
	private static void setupMediaVolume(AudioManager mgr, RemoteViews updateViews) {
		int mediaVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    	int mediaVolumeMax=mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Same integer percentage as the in-call bar, e.g. volume 10 of max 15 gives 1000/15 = 66.
        int volume = 100*mediaVolume/mediaVolumeMax;
        updateViews.setImageViewBitmap( R.id.VolMediaImg, getImageBar(volume));
	}
	
    public static Bitmap getImageBar(float percent) {
    	
		// Both images are decoded again on every call, once for each bar.
		Bitmap bmp1 = BitmapFactory.decodeResource(currentContext.getResources(), R.drawable.widget_volume_blue);
		Bitmap bmp2 = BitmapFactory.decodeResource(currentContext.getResources(), R.drawable.widget_volume_black);
		 
		int w = bmp1.getWidth();
		int h = bmp1.getHeight();
		// The result takes the blue image's size; any part of the black image that lies outside it
		// is clipped.
		Bitmap bar = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		// Black bar covers the blue one starting at the given percentage
		Canvas comboImage = new Canvas(bar);
		comboImage.drawBitmap(bmp1, 0f, 0f, null);
		// The black image starts at the percentage of the width, e.g. w = 200 and percent = 42
		// puts it at x = 84, so blue shows over 0–84. At 100 it starts at w, so the whole bar
		// stays blue.
		comboImage.drawBitmap(bmp2, w*(percent)/100f, 0f, null);

		return bar;
		 
    }

}
