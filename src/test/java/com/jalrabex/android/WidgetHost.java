/*
 * Shadows AppWidgetManager so that an update aimed at a provider acts like an update of each of
 * that provider's widget ids, which lets tests read views back per widget.
 */
package com.jalrabex.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Android's part that Robolectric leaves out: views pushed for a provider reach each of its
 * widgets, as the home screen's widget host shows them.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Looks up the provider's ids and hands them to the per-id update; a provider with no
		// widgets gets an empty array, and nothing changes.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
