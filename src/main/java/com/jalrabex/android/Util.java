/*
 * Builds a google.navigation view intent for the URI-encoded destination and starts it as a new
 * task, so any context can launch it.
 */
package com.jalrabex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Util {
	public static void launchNavigation(Context context, String destination) {

		Uri uri = Uri.parse("google.navigation:q=" + Uri.encode(destination));
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
