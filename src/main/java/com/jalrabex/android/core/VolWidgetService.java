/*
 * Handles taps from the volume widget. It moves the audio stream named in the extras one step up
 * or down, then rebuilds the widget views and applies them to every CustomVolView widget.
 */
package com.jalrabex.android.core;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.jalrabex.android.ui.CustomVolView;

/**
 * Service that updates and creates variations of the volume-control widgets.
 *
 */
public class VolWidgetService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null){
		
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
	
			if(bundle != null)
			{
				boolean lgbIncrease	= false;
				
				// Both increment actions raise the volume; any other action that carries extras
				// lowers it.
				if(action.equals(CustomVolView.INCREMENTMEDIA) || action.equals(CustomVolView.INCREMENTINCALL))
					lgbIncrease = true;
		
				// A missing stream extra reads as 0.
				int StreamID = intent.getExtras().getInt(CustomVolView.VOLSTREAM);
	
				AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	
	
				if(lgbIncrease)
					mgr.adjustStreamVolume(StreamID, AudioManager.ADJUST_RAISE, 0); 
				else
					mgr.adjustStreamVolume(StreamID, AudioManager.ADJUST_LOWER, 0);
				
				intent.getExtras().clear();
				bundle.clear();
				
			}
			// update all widgets
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			
			RemoteViews updateViews = CustomVolView.updateVolWidget(this, appWidgetManager);
			
			ComponentName thisWidget = new ComponentName(this, CustomVolView.class);
	
	        appWidgetManager.updateAppWidget(thisWidget, updateViews);
		}
		
		// Not sticky: if the process is killed, the service is not restarted with a null intent.
		return Service.START_NOT_STICKY;
	}
	
}
